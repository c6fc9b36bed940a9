/*
 * Wraps the pay server's endpoints in a Retrofit service that setup builds from the app id, the
 * secret and a base URL read from the app's manifest metadata, replacing any earlier client.
 * getServerTime runs asynchronously and reduces the reply to a success flag and a time. Each other
 * method only builds a Call carrying appId, the given time and that time's signature, and leaves
 * the caller to run it. The time a caller passes is therefore also what gets signed; TraceLogger,
 * for one, passes the value getServerTime returned. getInstance returns null until setup succeeds.
 */
package com.lorrelix.pay.sdk.publish.api;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lorrelix.pay.sdk.publish.api.model.AppConfigRspMsg;
import com.lorrelix.pay.sdk.publish.api.model.ListBean;
import com.lorrelix.pay.sdk.publish.api.model.OrderCreateRspMsg;
import com.lorrelix.pay.sdk.publish.api.model.OrderWaitRspMsg;
import com.lorrelix.pay.sdk.publish.api.model.PayWayInfoRspMsg;
import com.lorrelix.pay.sdk.publish.api.model.ServerResponse;
import com.lorrelix.pay.sdk.publish.inner.bean.TraceJson;
import com.lorrelix.pay.sdk.publish.util.Log2;

import java.security.MessageDigest;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The pay server's client. Every call but time is signed with the MD5 of appId + time + apiSecret.
 * The server's base URL is the manifest setting {@link #SERVER_URL_KEY}.
 */
public class PayApi {
    /**
     * Metadata key for the base URL. Retrofit rejects a base URL that does not end in a slash, and
     * the endpoint paths below are appended to it.
     */
    public static final String SERVER_URL_KEY = "pay_server_url";

    private static PayApi instance;
    private final String appId;
    private final String apiSecret;
    private final Service service;

    /**
     * Gets true and the server time, or false and 0 when no valid time came back.
     */
    public interface InitCallback {
        void onTimeResult(boolean result, int serverTime);
    }

    interface Service {
        @POST("time")
        Call<ServerResponse<Integer>> time();

        @FormUrlEncoded
        @POST("config")
        Call<ServerResponse<AppConfigRspMsg>> config(@Field("appId") String appId, @Field("time") int time,
                                                     @Field("sign") String sign);

        /**
         * sdks holds channel ids joined by commas, e.g. "1,2" for channels 1 and 2.
         */
        @FormUrlEncoded
        @POST("payways")
        Call<ServerResponse<ListBean<PayWayInfoRspMsg>>> payWays(@Field("appId") String appId, @Field("time") int time,
                                                                @Field("sign") String sign, @Field("sdks") String sdks,
                                                                @Field("amount") int amount);

        /**
         * payType is a PayWay type code, such as 4 for UNION_PAY. The form encoding sends the
         * boolean as the text "true" or "false".
         */
        @FormUrlEncoded
        @POST("order/create")
        Call<ServerResponse<OrderCreateRspMsg>> createOrder(@Field("appId") String appId, @Field("time") int time,
                                                            @Field("sign") String sign, @Field("amount") int amount,
                                                            @Field("merchantId") String merchantId,
                                                            @Field("productName") String productName,
                                                            @Field("productDesc") String productDesc,
                                                            @Field("sdks") String sdks,
                                                            @Field("needCheckOrder") boolean needCheckOrder,
                                                            @Field("payType") int payType);

        @FormUrlEncoded
        @POST("order/query")
        Call<ServerResponse<OrderWaitRspMsg>> queryOrder(@Field("appId") String appId, @Field("time") int time,
                                                         @Field("sign") String sign, @Field("orderId") String orderId,
                                                         @Field("wait") int wait);

        @FormUrlEncoded
        @POST("trace")
        Call<ServerResponse<Object>> trace(@Field("appId") String appId, @Field("time") int time,
                                           @Field("sign") String sign, @Field("traces") String traces);
    }

    /**
     * Gson decodes each reply into the model classes by field name, so those fields must match the
     * server's JSON keys.
     */
    private PayApi(String appId, String apiSecret, String baseUrl) {
        this.appId = appId;
        this.apiSecret = apiSecret;
        this.service = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Service.class);
    }

    /**
     * Throws IllegalStateException when the package lookup fails or the URL is missing or empty.
     * The throw comes before the assignment, so any earlier instance stays in use.
     */
    public static void setup(String appId, String apiSecret, Activity activity) {
        String baseUrl;
        try {
            ApplicationInfo info = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            baseUrl = info.metaData.getString(SERVER_URL_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (TextUtils.isEmpty(baseUrl)) {
            throw new IllegalStateException("missing <meta-data android:name=\"" + SERVER_URL_KEY + "\"> in the manifest");
        }
        instance = new PayApi(appId, apiSecret, baseUrl);
    }

    public static PayApi getInstance() {
        return instance;
    }

    public void getServerTime(final InitCallback callback) {
        service.time().enqueue(new Callback<ServerResponse<Integer>>() {
            @Override
            public void onResponse(Call<ServerResponse<Integer>> call, Response<ServerResponse<Integer>> response) {
                ServerResponse<Integer> body = response.body();
                // Any non-200 status, empty body, nonzero result or missing time counts as a
                // failure. Retrofit's body() is null for error statuses, so only the status code
                // is logged.
                if (response.code() != 200 || body == null || body.result != 0 || body.data == null) {
                    Log2.error("get server time fail: http %d", response.code());
                    callback.onTimeResult(false, 0);
                } else {
                    callback.onTimeResult(true, body.data);
                }
            }

            @Override
            public void onFailure(Call<ServerResponse<Integer>> call, Throwable e) {
                Log2.error("get server time fail: %s", e.getMessage());
                callback.onTimeResult(false, 0);
            }
        });
    }

    public Call<ServerResponse<AppConfigRspMsg>> getAppConfig(int time) {
        return service.config(appId, time, sign(time));
    }

    /**
     * sdkIds [1, 2] is sent as "1,2"; an empty list sends an empty string.
     */
    public Call<ServerResponse<ListBean<PayWayInfoRspMsg>>> getPayWays(Activity activity, int time, List<Integer> sdkIds,
                                                                      int amount) {
        return service.payWays(appId, time, sign(time), TextUtils.join(",", sdkIds), amount);
    }

    public Call<ServerResponse<OrderCreateRspMsg>> createOrder(Activity activity, int time, int amount, String merchantId,
                                                               String productName, String productDesc,
                                                               List<Integer> sdkIds, boolean needCheckOrder, int payType) {
        return service.createOrder(appId, time, sign(time), amount, merchantId, productName, productDesc,
                TextUtils.join(",", sdkIds), needCheckOrder, payType);
    }

    public Call<ServerResponse<OrderWaitRspMsg>> queryOrder(int time, String orderId, int wait) {
        return service.queryOrder(appId, time, sign(time), orderId, wait);
    }

    /**
     * A fresh Gson turns the whole list into one JSON array string, with each trace's fields as
     * keys, such as "mOrderId".
     */
    public Call<ServerResponse<Object>> uploadTraces(int time, List<TraceJson> traces) {
        return service.trace(appId, time, sign(time), new Gson().toJson(traces));
    }

    /**
     * Hex MD5 of appId, the decimal time and apiSecret joined with nothing between them. For
     * example, appId "app", time 1700000000 and secret "secret" hash the string
     * "app1700000000secret".
     */
    private String sign(int time) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((appId + time + apiSecret).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Two lower-case hex digits per byte, with a negative byte printed as its unsigned
                // value (-1 as "ff"), so the result is always 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // The Java platform requires both MD5 and UTF-8, so the checked exceptions are only
            // wrapped.
            throw new IllegalStateException(e);
        }
    }
}
