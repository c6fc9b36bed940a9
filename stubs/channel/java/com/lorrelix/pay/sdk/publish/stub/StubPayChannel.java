package com.lorrelix.pay.sdk.publish.stub;

import android.app.Activity;

import com.lorrelix.pay.sdk.publish.api.model.AppSdkConfig;
import com.lorrelix.pay.sdk.publish.api.model.OrderCreateRspMsg;
import com.lorrelix.pay.sdk.publish.inner.manager.PayChannel;
import com.lorrelix.pay.sdk.publish.inner.manager.PayResultCallback;
import com.lorrelix.pay.sdk.publish.util.Log2;

/**
 * STAND-IN, not a real payment SDK: the pay channel with sdk id 1, bundled so that the registry
 * finds it like any channel. Third-party payment SDKs are billing services and are not rebuilt.
 * Every payment answers unpaid (result -1); only a test's own call to {@link #setAnswer} changes
 * that.
 */
public class StubPayChannel extends PayChannel {
    private int result = -1;

    @Override
    public int getSdk() {
        return 1;
    }

    @Override
    protected void onInit(Activity activity, AppSdkConfig config) {
        Log2.info("stand-in channel %d initialised with params %s", config.sdk, config.params);
    }

    @Override
    public void startPay(Activity activity, OrderCreateRspMsg order, PayResultCallback callback) {
        Log2.info("stand-in channel pays order %s with %s", order.orderId, payWay);
        callback.onResult(result, result == 0 ? 0 : 2001, result, "stand-in channel answers " + result);
    }

    /** For tests only: the result that the next payments answer (0 paid, -2 cancelled, -1 unpaid). */
    public void setAnswer(int result) {
        this.result = result;
    }
}
