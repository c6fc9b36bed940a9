/*
 * Runs one payment from start to end. It syncs the server clock, fetches the pay ways, lets the
 * user pick one through an ISelectPayWay, creates an order, hands the order to the matching
 * PayChannel and, unless the order skips the check, polls the server for the order's status. The
 * steps chain through asynchronous Retrofit and SDK callbacks, and failures end the run through
 * notifyResult, which passes an error code to the PaySdk.PayCallback. The sdkIds list, the attempt
 * counter and orderId carry over across retries: a failed SDK is dropped from sdkIds and a new
 * order is made from the SDKs that remain. A progress dialog on the weakly held activity covers
 * the network steps.
 */
package com.lorrelix.pay.sdk.publish.inner;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.abc.def.ghi.ISelectPayWay;
import com.lorrelix.pay.sdk.publish.api.PayApi;
import com.lorrelix.pay.sdk.publish.api.model.ListBean;
import com.lorrelix.pay.sdk.publish.api.model.OrderCreateRspMsg;
import com.lorrelix.pay.sdk.publish.api.model.OrderWaitRspMsg;
import com.lorrelix.pay.sdk.publish.api.model.PayWayInfoRspMsg;
import com.lorrelix.pay.sdk.publish.api.model.ServerResponse;
import com.lorrelix.pay.sdk.publish.inner.manager.PayChannel;
import com.lorrelix.pay.sdk.publish.inner.manager.PayChannelRegistry;
import com.lorrelix.pay.sdk.publish.inner.manager.PayResultCallback;
import com.lorrelix.pay.sdk.publish.util.AppInfo;
import com.lorrelix.pay.sdk.publish.util.Log2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayFlow {
    /**
     * Held weakly so a pending flow does not keep a closed activity alive. Each use re-reads it
     * and may get null.
     */
    private final WeakReference<Activity> activityRef;
    private final String merchantId;
    /**
     * Not final: replaced by the discounted price once a pay way is chosen, and every later order
     * in this flow uses the reduced value.
     */
    private int amount;
    private final String productName;
    private final String productDesc;
    private final boolean needCheckOrder;
    private final PaySdk.PayCallback callback;
    /**
     * Starts as the registry's enabled channels. It is replaced by the chosen pay way's SDKs and
     * shrinks by one each time an SDK reports failure.
     */
    private final List<Integer> sdkIds;

    /**
     * Set when an order is requested. isPaying measures its 3000 ms window from here.
     */
    private long payStartMillis;
    private boolean paying;
    /**
     * Local clock reading taken when the server time arrived. Together with serverTimeOffset it
     * lets getServerTime extrapolate without asking again.
     */
    private long startTimeMillis;
    /**
     * Server timestamp in seconds as returned by getServerTime, not a difference between clocks.
     */
    private int serverTimeOffset;
    /**
     * Null until the server creates an order, and reset to null before each new order, so errors
     * raised before creation report no order id.
     */
    private String orderId;
    private ProgressDialog dialog;
    /**
     * Counts orders requested by this flow. The check runs before the increment, so values 0 to 3
     * pass and the fifth call stops with 1017, allowing four orders.
     */
    private int payAttempts = 0;

    private Handler handler;
    /**
     * Null means handlePayWays falls back to DefaultPayWaySelector.
     */
    private ISelectPayWay payWayProvider;
    /**
     * Set when the user picks a pay way. createOrder reads its type and startSdkPay passes it on
     * to the channel.
     */
    private ISelectPayWay.PayWay selectedPayWay;

    /**
     * Clears the flag once more than 3000 ms have passed since the last order request. Until
     * createOrder first runs, payStartMillis is 0, so the difference is large and the result is
     * false. PaySdk uses this to decide whether a new pay call may replace the current flow.
     */
    boolean isPaying() {
        long deltaMillis = System.currentTimeMillis() - payStartMillis;
        if (deltaMillis > 3000) {
            paying = false;
        }
        return paying;
    }

    void setPayWayProvider(ISelectPayWay payWayProvider) {
        this.payWayProvider = payWayProvider;
    }

    /**
     * Reuses one ProgressDialog and only changes its text, so successive steps swap the message
     * without stacking dialogs. It is not cancelable, so the user cannot dismiss it while a
     * request runs.
     */
    private void showDialog(String message) {
        try {
            final Activity activity = activityRef.get();
            if (dialog == null) {
                dialog = new ProgressDialog(activity);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            }
            dialog.setMessage(message);
            dialog.show();
        } catch (Exception e) {
            Log2.info("dialog error: %s", e.getMessage());
        }
    }


    /**
     * close=false hides the dialog but keeps it for the next showDialog; close=true also drops it,
     * so a later flow builds a new one.
     */
    private void hideDialog(boolean close) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (close) {
            dialog = null;
        }
    }

    /**
     * Only stores the inputs; nothing runs until fetchPayWays.
     */
    PayFlow(Activity activity, String merchantId, int amount, String productName, String productDesc,
            boolean needCheckOrder, PaySdk.PayCallback callback) {
        this.activityRef = new WeakReference<>(activity);
        this.merchantId = merchantId;
        this.amount = amount;
        this.productName = productName;
        this.productDesc = productDesc;

        this.callback = callback;
        this.needCheckOrder = needCheckOrder;
        this.sdkIds = PayChannelRegistry.getInstance().getEnabledChannels();
        // A no-argument Handler binds to the looper of the thread that builds this PayFlow. SDK
        // results from other threads, and the order check's next rounds, are posted there.
        this.handler = new Handler();
    }

    /**
     * Server seconds at sync plus whole local seconds since then. For example, a timestamp of 1000
     * with 2500 ms elapsed gives 1000 + 2 = 1002, because integer division drops the half second.
     */
    private int getServerTime() {
        return serverTimeOffset + (int) ((System.currentTimeMillis() - startTimeMillis) / 1000);
    }

    /**
     * First step of the flow. The server time must arrive first, because every request is stamped
     * with getServerTime.
     */
    void fetchPayWays() {
        showDialog(LocaleText.get("get_pay_info", "获取支付信息..."));
        PayApi.getInstance().getServerTime(new PayApi.InitCallback() {
            @Override
            public void onTimeResult(boolean result, int timestamp) {
                if (!result) {
                    Log2.error("request pay2 server fail. get time fail");
                    notifyResult(orderId, -1, 1001, "get time fail!", -1);
                    return;
                }

                // These two fields must be set before getServerTime is called on the next line.
                serverTimeOffset = timestamp;
                startTimeMillis = System.currentTimeMillis();

                if (activityRef.get() != null) {
                    PayApi.getInstance().getPayWays(activityRef.get(), getServerTime(), sdkIds, amount)
                            .enqueue(createPayWayCallback(activityRef.get()));
                }
            }
        });
    }

    private Callback<ServerResponse<ListBean<PayWayInfoRspMsg>>> createPayWayCallback(final Activity activity) {
        return new Callback<ServerResponse<ListBean<PayWayInfoRspMsg>>>() {
            @Override
            public void onResponse(Call<ServerResponse<ListBean<PayWayInfoRspMsg>>> call,
                                   Response<ServerResponse<ListBean<PayWayInfoRspMsg>>> response) {
                // Anything but HTTP 200 ends the run with 1004; a transport error goes to
                // onFailure with 1003.
                if (response.code() != 200) {
                    Log2.error("request pay2 server fail. http %d", response.code());
                    notifyResult(orderId, -1, 1004, "get startPaying info error: " + response.message(), -1);
                } else {
                    ServerResponse<ListBean<PayWayInfoRspMsg>> msg = response.body();
                    // A missing body or a nonzero result code both end with 1018.
                    if (msg == null || msg.result != 0) {
                        Log2.error("request pay2 server fail. result %d message %s",
                                msg == null ? "" : msg.result, msg == null ? "" : msg.message);
                        notifyResult(orderId, -1, 1018, "get startPaying info failed: " + (msg == null ? "" : msg.message), -1);
                    } else {
                        // An exception here, such as an answer without its list, ends the run with 1018.
                        try {
                            handlePayWays(msg, activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                            notifyResult(orderId, -1, 1018, "get startPaying info failed: " + e.getMessage(), -1);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse<ListBean<PayWayInfoRspMsg>>> call, Throwable e) {
                Log2.error("request pay2 server fail. exeception message: %s", e.getMessage());
                notifyResult(orderId, -1, 1003, "get startPaying info error: " + e.getMessage(), -1);
            }
        };
    }

    /**
     * Only pay ways that the server lists and that AppInfo reports as available on this device are
     * offered, so the menu can be shorter than the server's list.
     */
    private void handlePayWays(ServerResponse<ListBean<PayWayInfoRspMsg>> msg, final Activity activity) {
        if (payWayProvider == null) {
            payWayProvider = new DefaultPayWaySelector(activity);
        }
        List<ISelectPayWay.PayWay> support = new ArrayList<>();
        final SparseArray<PayWayInfoRspMsg> infoByType = new SparseArray<>();
        HashMap<ISelectPayWay.PayWay, String> discountMsg = new HashMap<>();
        // infoByType keeps each offered way's server entry by its type, so the selection callback
        // can find its SDK list and discount.
        for (PayWayInfoRspMsg info : msg.data.mList) {
            ISelectPayWay.PayWay pw = ISelectPayWay.PayWay.get(info.mType);
            if (AppInfo.isAvailable(activity, pw)) {
                support.add(pw);
                infoByType.put(info.mType, info);

                String formatDisMsg = null;
                try {
                    // The server text is used as the format pattern with the discount divided by
                    // 10. For example, mDiscount 80 fills in 8.0. A pattern that does not match
                    // throws, and that way is then shown without a note.
                    formatDisMsg = String.format(Locale.CHINA, info.mDiscountMsg, info.mDiscount / 10f);
                } catch (Exception e) {
                    Log2.info("discount msg has error!");
                }
                // A discount note is kept only for values from 1 to 99, the same range that later
                // reduces the amount.
                if (formatDisMsg != null && info.mDiscount > 0 && info.mDiscount < 100) {
                    discountMsg.put(pw, formatDisMsg);
                }
            }
        }

        // If no way is left after the device check, the run ends with 1018 and the server's
        // message.
        if (support.size() <= 0) {
            notifyResult(orderId, -1, 1018, "get startPaying info failed: " + msg.message, -1);
        } else {
            // The dialog is hidden but kept while the selector UI is up.
            hideDialog(false);

            payWayProvider.showSelectUi(activity, amount, productName, support, discountMsg, new ISelectPayWay.OnSelectResult() {
                @Override
                public void startPay(ISelectPayWay.PayWay pw) {
                    // A null selection ends the run with 1007.
                    if (pw == null) {
                        notifyResult(orderId, -1, 1007, "not get a valid startPaying way.", -1);
                    } else {
                        // From here on, only the chosen way's SDKs are candidates for the order
                        // and for any retries.
                        sdkIds.clear();
                        PayWayInfoRspMsg selectedPayInfo = infoByType.get(pw.getType());
                        sdkIds.addAll(selectedPayInfo.mSdks);
                        Log2.info("the selected startPaying way %s and this way contains %s sdk", pw.name(), Arrays.toString(sdkIds.toArray()));
                        selectedPayWay = pw;

                        int discount = selectedPayInfo.mDiscount;
                        // Price scaled by discount/100 and truncated. For example, discount 80 on
                        // 999 gives 799.2, which becomes 799. Outside 1 to 99 the amount is
                        // unchanged.
                        if (discount > 0 && discount < 100) {
                            amount = (int) ((float) discount / 100 * amount);
                        }
                        createOrder();
                    }
                }
            });
        }
    }

    private void createOrder() {
        // Reached either at first, or after every SDK of the chosen way has been removed by failed
        // attempts; both end with 1006.
        if (sdkIds == null || sdkIds.size() < 1) {
            notifyResult(orderId, -1, 1006, "not find an available startPaying channel!", -1);
        } else {
            if (payAttempts > 3) {
                notifyResult(orderId, -1, 1017, "try payment times up to limit!", -1);
                return;
            }

            orderId = null;
            payAttempts++;
            paying = true; //3秒钟后恢复支付状态，以防止快速调用。
            payStartMillis = System.currentTimeMillis();

            showDialog(LocaleText.get("create_order", "创建订单..."));
            if (activityRef.get() != null) {
                // selectedPayWay is always set here, because the only path into createOrder sets
                // it first.
                PayApi.getInstance().createOrder(activityRef.get(), getServerTime(), amount, merchantId, productName, productDesc, sdkIds, needCheckOrder, selectedPayWay.getType())
                        .enqueue(createOrderCallback(activityRef.get()));
            } else {
                // The activity was reclaimed, so no request can be made; the run ends with 9999.
                notifyResult(orderId, -1, 9999, "your activity has destroy", -1);
            }

        }
    }

    private Callback<ServerResponse<OrderCreateRspMsg>> createOrderCallback(final Activity activity) {
        return new Callback<ServerResponse<OrderCreateRspMsg>>() {
            @Override
            public void onResponse(Call<ServerResponse<OrderCreateRspMsg>> call,
                                   Response<ServerResponse<OrderCreateRspMsg>> response) {
                // HTTP errors give 1004, server errors or a missing body give 1012, and transport
                // errors give 1003.
                if (response.code() != 200) {
                    Log2.error("request pay2 server fail. http %d", response.code());
                    notifyResult(orderId, -1, 1004, "create order error: " + response.message(), -1);
                    return;
                }

                ServerResponse<OrderCreateRspMsg> msg = response.body();
                if (msg == null || msg.result != 0) {
                    Log2.error("request pay2 server fail. result %d message %s", msg == null ? "" : msg.result, msg == null ? "" : msg.message);
                    notifyResult(orderId, -1, 1012, "create order: " + (msg == null ? "" : msg.message), -1);
                    return;
                }

                // Stored before the SDK starts, so every later result, including failures, carries
                // the new order id.
                orderId = msg.data.orderId;
                startSdkPay(activity, msg.data);
            }

            @Override
            public void onFailure(Call<ServerResponse<OrderCreateRspMsg>> call, Throwable e) {
                Log2.error("request pay2 server fail. exeception message: %s", e.getMessage());
                notifyResult(orderId, -1, 1003, "create order error: " + e.getMessage(), -1);
            }
        };
    }

    /**
     * The server chooses which SDK handles the order through order.sdk, so it can differ from the
     * first entry of sdkIds.
     */
    private void startSdkPay(final Activity activity, final OrderCreateRspMsg order) {
        Log2.info("request pay2 success. sdk %d", order.sdk);
        PayChannel client = PayChannelRegistry.getInstance().getChannel(order.sdk);

        // An unknown SDK id, or a channel that failed to initialize, ends with 1007 rather than
        // trying another SDK.
        if (client == null || !client.isInitialized()) {
            notifyResult(orderId, -1, 1007, "no match sdk", -1);
        } else {
            hideDialog(false);
            // The channel gets the user's choice so it can open the matching method.
            if (selectedPayWay != null) {
                client.setPayWay(selectedPayWay);
            }
            client.startPay(activity, order, new PayResultCallback() {
                @Override
                public void onResult(final int result, final int errorCode, final int resultCode, final String resultMsg) {
                    if (Looper.getMainLooper() == Looper.myLooper()) {
                        onSdkResult(result, errorCode, resultCode, resultMsg, order);
                    } else {
                        //很多sdk的支付回调函数可能在异步线程，切回到主线程来
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onSdkResult(result, errorCode, resultCode, resultMsg, order);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Turns an SDK result into the next step. result -2 is passed straight on with the SDK's own
     * codes, 0 means the SDK reported payment, and any other value is treated as a failure of this
     * SDK.
     */
    private void onSdkResult(int result, int errorCode, int resultCode, String resultMsg, OrderCreateRspMsg order) {
        switch (result) {
            case -2:
                notifyResult(orderId, result, errorCode, resultMsg, resultCode);
                break;
            // With noCheckOrder the SDK's word is final; otherwise the server is polled for up to
            // 3000 ms before success is reported.
            case 0:
                if (order.noCheckOrder) {
                    notifyResult(order.orderId, 0, 0, "success", -1);
                } else {
                    waitOrder(order, 3000);
                    showDialog(LocaleText.get("check_order", "检查订单..."));
                }
                break;
            // The failed SDK is removed and a new order is created with the rest. This repeats
            // until sdkIds is empty (1006) or the attempt limit is reached (1017).
            default:
                sdkIds.remove(Integer.valueOf(order.sdk));
                createOrder();
                break;
        }
    }

    /**
     * One polling round: it queries the order once, and on a pending status or any error it
     * schedules another round with the time that is left.
     */
    private void waitOrder(final OrderCreateRspMsg order, final int timeout) {
        final long start = System.currentTimeMillis();
        // timeout is the remaining budget in milliseconds; zero or less ends the wait.
        if (timeout <= 0) {
            notifyResult(order.orderId, -1, 1013, "wait order timeout!", -1);
            return;
        }

        // 订单状态：1/254 处理中，2/4/10 成功，3 失败，255 用户取消
        PayApi.getInstance().queryOrder(getServerTime(), order.orderId, 5).enqueue(new Callback<ServerResponse<OrderWaitRspMsg>>() {
            @Override
            public void onResponse(Call<ServerResponse<OrderWaitRspMsg>> call,
                                   Response<ServerResponse<OrderWaitRspMsg>> response) {
                // A non-200 reply or a nonzero result is treated like a pending order and retried
                // until the budget runs out.
                boolean ok = response.code() == 200 && response.body().result == 0;
                if (!ok) {
                    checkOrderDelayed(order, timeout, start);
                } else {
                    // The order is settled by the status that arrives in data, not by the SDK's
                    // earlier result.
                    OrderWaitRspMsg msg = response.body().data;
                    if (msg == null) { //结果不应该为null,但还是处理一下
                        notifyResult(order.orderId, -1, 1013, "service check result timeout", -1);
                    } else {
                        switch (msg.status) {
                            case 1:
                            case 254:
                                checkOrderDelayed(order, timeout, start);
                                break;
                            case 2:
                            case 4:
                            case 10:
                                notifyResult(order.orderId, 0, 0, "success", -1);
                                break;
                            case 3:
                                notifyResult(order.orderId, -1, 1013, "failed", -1);
                                break;
                            case 255:
                                notifyResult(order.orderId, -2, -1, "user canceled", -1);
                                break;
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse<OrderWaitRspMsg>> call, Throwable throwable) {
                Log2.info("waitOrder exception %s", throwable.getMessage());
                checkOrderDelayed(order, timeout, start);
            }
        });
        Log2.info("begin wait order %s", order.orderId);
    }

    /**
     * start is the start time of the round that called this method, so each round subtracts its
     * own elapsed time from the remaining budget.
     */
    private void checkOrderDelayed(final OrderCreateRspMsg order, final int timeout, final long start) {
        // The next query runs 300 ms later on the handler's looper, without blocking this thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Milliseconds left from this round's start, the 300 ms delay included. timeout
                // 3000 with 2500 ms elapsed gives 500.
                final int after = (int) (timeout - (System.currentTimeMillis() - start));
                Log2.info("Check startPaying order, after %d ms finish!", after);
                waitOrder(order, after);
            }
        }, 300);
    }

    /**
     * Common exit for the flow. It clears the paying flag so a new pay call may start, drops the
     * dialog for good, and hands the result to the callback. That callback may start a new payment
     * right away.
     */
    public void notifyResult(String orderId, int result, int errorCode, String resultMsg, int resultCode) {
        paying = false;
        hideDialog(true);
        callback.onPayFinished(orderId, result, errorCode, resultCode, resultMsg);
    }

    /**
     * Only removes the dialog. Requests and polls already started still run, and their results
     * still reach notifyResult.
     */
    public void cancel() {
        hideDialog(true);
    }
}
