/*
 * Static entry point of the payment SDK. initGlobal runs once per process: it sets up the channel
 * registry and forwards activity resume, pause and destroy to it. init fetches the server time and
 * the app config and enables the configured channels, and pay runs a PayFlow once both inits are
 * done. A pay call made before init has completed starts the init itself and replays the same call
 * on success. All state is static, so one PayFlow is current at a time, and its result goes
 * through a callback that traces it, informs the caller and may start a retry.
 */
package com.lorrelix.pay.sdk.publish.inner;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.abc.def.ghi.ISelectPayWay;
import com.abc.def.ghi.InitListener;
import com.abc.def.ghi.PayResultListener;
import com.abc.def.ghi.Res;
import com.abc.def.ghi.Utils;
import com.lorrelix.pay.sdk.publish.api.PayApi;
import com.lorrelix.pay.sdk.publish.api.model.AppConfigRspMsg;
import com.lorrelix.pay.sdk.publish.api.model.AppSdkConfig;
import com.lorrelix.pay.sdk.publish.api.model.ServerResponse;
import com.lorrelix.pay.sdk.publish.inner.bean.TraceJson;
import com.lorrelix.pay.sdk.publish.inner.manager.PayChannelRegistry;
import com.lorrelix.pay.sdk.publish.util.ActivityLifecycleAdapter;
import com.lorrelix.pay.sdk.publish.util.Log2;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaySdk {
    /**
     * The flow started by the latest accepted pay call. A new call replaces it only when it is no
     * longer paying.
     */
    private static PayFlow currentPay;
    private static PayChannelRegistry sdkManager;
    private static ISelectPayWay payWayProvider;
    private static TraceLogger tracer;

    private static String apiSecret;
    private static String appId;
    /**
     * globalInited is set by initGlobal and sdkInited only by applyConfig, after the config has
     * loaded; pay requires both.
     */
    private static boolean globalInited = false;
    private static boolean sdkInited = false;
    /**
     * True while an init started from pay is running, so further pay calls in that time return
     * without starting a second init.
     */
    private static boolean payPending = false;
    private static ActivityResultListener resultListener;

    public PaySdk() {

    }

    /**
     * Null is ignored, so once a listener is set it can be replaced but not cleared.
     */
    public static void setResultListener(ActivityResultListener listener) {
        if (listener != null) {
            resultListener = listener;
        }
    }

    /**
     * Without a listener the result is dropped.
     */
    public static void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultListener != null) {
            resultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Repeat calls only log, so the lifecycle callbacks are registered once.
     */
    public static void initGlobal(Application app) {
        if (globalInited) {
            Log2.info("repeat global init");
            return;
        }

        sdkManager = PayChannelRegistry.getInstance();
        sdkManager.initApplication(app);
        globalInited = true;

        // registerActivityLifecycleCallbacks, used below, is available from API 14.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            throw new RuntimeException("request minSdkVersion greater than 14 (ICE_CREAM_SANDWICH)");
        }

        /**
         * Activity.resume/pause/destroy会走到这里
         */
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityResumed(Activity activity) {
                onActivityResumed2(activity, true);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                onActivityPaused2(activity, true);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                onActivityDestroyed2(activity, true);
            }
        });
    }

    /**
     * Credentials are stored on every call, even after a successful init, and checkInitBeforePay
     * reuses them. Once sdkInited is true the call returns early without calling userListener.
     * Otherwise init chains three requests: server time (1001 on failure), app config (1004 for
     * HTTP, 1002 for a server error, 1003 for transport), and then applyConfig.
     */
    public static void init(final Activity activity, String appId, String apiSecret, final InitListener userListener) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(apiSecret)) {
            throw new AssertionError("appId and apiSecret can't be null or the length less 1.");
        }
        PaySdk.appId = appId;
        PaySdk.apiSecret = apiSecret;

        if (sdkInited) {
            return;
        }

        if (userListener == null) {
            Log2.error("you should not ignore init callback listener.");
        }

        if (tracer == null) {
            tracer = new TraceLogger();
        }

        // Wraps the caller's listener so failures are also traced and logged, whether or not a
        // listener was given.
        final InitListener configListener = new InitListener() {
            @Override
            public void onInitResult(boolean result, int code, String msg) {
                if (userListener != null) {
                    userListener.onInitResult(result, code, msg);
                }

                if (result) {
                    Log2.info("Init sdk success");
                } else {
                    tracer.add(new TraceJson("Pay Init", msg, -1, code, -1, null));
                    Log2.error("Init sdk fail: %d, %s", code, msg);
                }
            }
        };

        // Must run before PayApi.getInstance, which pay and init use afterwards.
        PayApi.setup(appId, apiSecret, activity);
        PayApi.getInstance().getServerTime(new PayApi.InitCallback() {
            @Override
            public void onTimeResult(boolean result, int serverTime) {
                if (!result) {
                    configListener.onInitResult(false, 1001, "get time fail!");
                } else {
                    PayApi.getInstance().getAppConfig(serverTime).enqueue(new Callback<ServerResponse<AppConfigRspMsg>>() {
                        @Override
                        public void onResponse(Call<ServerResponse<AppConfigRspMsg>> call,
                                               Response<ServerResponse<AppConfigRspMsg>> response) {
                            if (response.code() != 200) {
                                Log2.error("get app config fail: http %d", response.code());
                                configListener.onInitResult(false, 1004, "load config fail!");
                            } else {
                                ServerResponse<AppConfigRspMsg> msg = response.body();
                                if (msg.result != 0) {
                                    String log = String.format(Locale.CHINA, "get app config fail: result %d message %s",
                                            msg.result, msg.message);
                                    Log2.error(log);
                                    configListener.onInitResult(false, 1002, log);
                                } else {
                                    applyConfig(activity, msg.data, configListener);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ServerResponse<AppConfigRspMsg>> call, Throwable e) {
                            configListener.onInitResult(false, 1003, "load config fail!");
                        }
                    });
                }
            }
        });
    }

    /**
     * Enabled channels are cleared first, so only the channels in this config end up enabled.
     * sdkInited becomes true only after every channel has been set up.
     */
    private static void applyConfig(final Activity activity, AppConfigRspMsg data, InitListener listener) {
        final PayChannelRegistry sdkManager = PayChannelRegistry.getInstance();
        sdkManager.clearEnabled();
        for (AppSdkConfig config : data.sdkConfigs) {
            sdkManager.initChannel(activity, config);
        }
        sdkInited = true;
        listener.onInitResult(true, 0, "pay init succeed!");
    }

    /**
     * Returns true only when pay may go ahead now. Otherwise it returns false and, if no init is
     * already pending, starts one whose listener replays pay with the same arguments on success or
     * reports 1000 on failure. A pay call made while an init is pending returns without any
     * callback.
     */
    private static boolean checkInitBeforePay(final Activity activity,
                                              final String merchantId,
                                              final Integer amount,
                                              final String productName,
                                              final String productDesc,
                                              final PayResultListener payListener,
                                              final boolean needCheckOrder) {
        if (sdkInited && globalInited) {
            return true;
        }

        if (payPending) {
            return false;
        }

        payPending = true;
        final InitListener replayListener = new InitListener() {
            @Override
            public void onInitResult(boolean result, int code, String msg) {
                payPending = false;
                // On failure without a payListener there is no one to tell, so nothing happens.
                if (result || payListener == null) {
                    if (result) {
                        pay(activity, merchantId, amount, productName, productDesc, payListener, needCheckOrder);
                    }
                } else {
                    String message = "Please initialized sdk in the application and the activity before use.";
                    payListener.onPayResult(null, -1, 1000, message);
                }
            }
        };
        // init answers only when it runs: without the global init, or without the app id of an
        // earlier init call, the caller gets 1000 at once.
        if (globalInited && appId != null) {
            init(activity, appId, apiSecret, replayListener);
        } else {
            replayListener.onInitResult(false, 1000, null);
        }
        return false;
    }

    public static void pay(final Activity activity,
                           final String merchantId,
                           final Integer amount,
                           final String productName,
                           final String productDesc,
                           final PayResultListener payListener,
                           final boolean needCheckOrder) {
        if (!checkInitBeforePay(activity, merchantId, amount, productName, productDesc, payListener, needCheckOrder)) {
            return;
        }

        if (payListener == null) {
            Log2.error("you should not ignore callback interface when paying.");
        }

        // Bound to this call's arguments, so a retry repeats the original amount; the discount is
        // applied again only inside the new flow.
        final PayCallback callback = new PayCallback() {
            @Override
            public void onPayFinished(String orderId, int result, int errorCode, int resultCode, String resultMsg) {
                Log2.info("notifyPay: result %d message %s", result, resultMsg);
                if (tracer != null) {
                    // Results without an order id are traced as happening before the order and the
                    // rest as after it. Any of the results -2, 0 and -1 triggers an upload of the
                    // trace.
                    String stage = TextUtils.isEmpty(orderId) ? "before" : "after";
                    tracer.add(new TraceJson(stage, resultMsg, result, errorCode, resultCode, orderId));
                    if (result == -2
                            || result == 0
                            || result == -1) {
                        tracer.report(activity, 0);
                    }
                }

                if (payListener != null) {
                    payListener.onPayResult(orderId, result, errorCode, resultMsg);
                }

                // 上一次支付仍在进行时不重试，否则会无限递归
                if (result != 0 && errorCode != 1018 && errorCode != 1005) {
                    showRetryToast(activity);
                    pay(activity, merchantId, amount, productName, productDesc, payListener, needCheckOrder);
                }
            }
        };

        // isPaying lets a new call replace a flow after 3000 ms since its last order, or once
        // notifyResult has cleared the flag.
        if (currentPay == null || !currentPay.isPaying()) {
            currentPay = new PayFlow(activity, merchantId, amount, productName, productDesc, needCheckOrder, callback);
            currentPay.setPayWayProvider(payWayProvider);
            currentPay.fetchPayWays();
        } else {
            // Reported through the same callback, and 1005 is excluded from the retry above.
            callback.onPayFinished(null, -1, 1005, -1, "Please wait for the last payment to complete.");
        }
    }

    /**
     * Puts a close icon at the front of the toast's own view. A failure while building that view,
     * such as a view that is not a LinearLayout, is printed and the toast is not shown.
     */
    private static void showRetryToast(Activity activity) {
        String msg = LocaleText.get("request_retry", "没有支付成功，您可以重新选择其他支付方式或者点击上方按钮关闭支付！");
        if (!TextUtils.isEmpty(msg)) {
            try {
                Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

                ImageView close = new ImageView(activity);
                int wh = Utils.dp2px(activity, 24);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wh, wh);
                Res res = Res.getInstance(activity);
                close.setImageResource(res.getDrawable("close_btn"));

                LinearLayout toastView = (LinearLayout) toast.getView();
                lp.gravity = Gravity.CENTER;
                close.setLayoutParams(lp);
                toastView.addView(close, 0);
                toast.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Affects only flows started after this call; null brings back the default selector.
     */
    public static void setPayWayProvider(ISelectPayWay provider) {
        payWayProvider = provider;
    }

    /**
     * Does nothing until initGlobal has set sdkManager.
     */
    public static void onActivityPaused2(Context activity, boolean first) {
        if (sdkManager != null) {
            sdkManager.onPause(activity, first);
        }
    }

    public static void onActivityResumed2(Context activity, boolean first) {
        if (sdkManager != null) {
            sdkManager.onResume(activity, first);
        }
    }

    /**
     * The dialog of the current flow is dropped only when first is false; the lifecycle callback
     * registered in initGlobal passes true.
     */
    public static void onActivityDestroyed2(Context activity, boolean first) {
        if (sdkManager != null) {
            sdkManager.onDestroy(activity, first);
        }
        if (currentPay != null && !first) {
            currentPay.cancel();
        }
    }

    /**
     * orderId is null for results reported before the server created an order.
     */
    interface PayCallback {
        void onPayFinished(String orderId, int result, int errorCode, int resultCode, String resultMsg);
    }
}
