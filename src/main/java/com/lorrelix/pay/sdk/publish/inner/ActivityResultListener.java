/*
 * Callback for activity results, forwarded by PaySdk.dispatchActivityResult.
 */
package com.lorrelix.pay.sdk.publish.inner;

import android.content.Intent;

public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
