package com.abc.def.ghi;

/**
 * result: 0 paid, -1 failed, -2 cancelled by the player.
 */
public interface PayResultListener {
    void onPayResult(String orderId, int result, int errorCode, String msg);
}
