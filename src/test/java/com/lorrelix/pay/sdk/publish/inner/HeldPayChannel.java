/*
 * Records every call it receives in calls. startPay logs the order id and the chosen PayWay, then
 * keeps the callback in pending without answering. Lifecycle callbacks log their names, and
 * activity results log as "result <code>". A test finishes the payment by invoking pending itself.
 */
package com.lorrelix.pay.sdk.publish.inner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lorrelix.pay.sdk.publish.api.model.AppSdkConfig;
import com.lorrelix.pay.sdk.publish.api.model.OrderCreateRspMsg;
import com.lorrelix.pay.sdk.publish.inner.manager.PayChannel;
import com.lorrelix.pay.sdk.publish.inner.manager.PayResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * A second bundled channel for tests (sdk 2): it holds each payment until the test answers it, and
 * records the calls that reach it.
 */
public class HeldPayChannel extends PayChannel implements ActivityResultListener {
    public final List<String> calls = new ArrayList<>();
    public PayResultCallback pending;

    @Override
    public int getSdk() {
        return 2;
    }

    @Override
    protected void onInit(Activity activity, AppSdkConfig config) {
        // Registration happens here, so activity results reach this channel only once a config
        // entry has enabled it.
        PaySdk.setResultListener(this);
    }

    @Override
    public void startPay(Activity activity, OrderCreateRspMsg order, PayResultCallback callback) {
        // payWay is the way set through setPayWay before this call, giving entries such as "pay o2
        // ALI_PAY".
        calls.add("pay " + order.orderId + " " + payWay);
        pending = callback;
    }

    @Override
    public void onResume(Context context, boolean first) {
        calls.add("resume");
    }

    @Override
    public void onPause(Context context, boolean first) {
        calls.add("pause");
    }

    @Override
    public void onDestroy(Context context, boolean first) {
        calls.add("destroy");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        calls.add("result " + requestCode);
    }
}
