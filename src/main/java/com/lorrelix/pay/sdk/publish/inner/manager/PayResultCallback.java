package com.lorrelix.pay.sdk.publish.inner.manager;

/**
 * A channel's payment outcome. result: 0 paid, -2 cancelled by the player, anything else failed.
 */
public interface PayResultCallback {
    void onResult(int result, int errorCode, int resultCode, String resultMsg);
}
