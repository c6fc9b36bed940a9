package com.lorrelix.pay.sdk.publish.inner.manager;

import android.app.Activity;
import android.content.Context;

import com.abc.def.ghi.ISelectPayWay;
import com.lorrelix.pay.sdk.publish.api.model.AppSdkConfig;
import com.lorrelix.pay.sdk.publish.api.model.OrderCreateRspMsg;

/**
 * A third-party payment SDK. Channels bundled with the app are listed in
 * META-INF/services/com.lorrelix.pay.sdk.publish.inner.manager.PayChannel and need a public
 * no-argument constructor.
 */
public abstract class PayChannel {
    private boolean initialized;
    protected ISelectPayWay.PayWay payWay;

    /** The channel id the pay server uses for this channel. */
    public abstract int getSdk();

    /** Initialises the channel with its settings from the app config. */
    protected abstract void onInit(Activity activity, AppSdkConfig config);

    public abstract void startPay(Activity activity, OrderCreateRspMsg order, PayResultCallback callback);

    final void init(Activity activity, AppSdkConfig config) {
        onInit(activity, config);
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setPayWay(ISelectPayWay.PayWay payWay) {
        this.payWay = payWay;
    }

    public void onResume(Context context, boolean first) {
    }

    public void onPause(Context context, boolean first) {
    }

    public void onDestroy(Context context, boolean first) {
    }
}
