package com.lorrelix.pay.sdk.publish.inner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lorrelix.pay.sdk.publish.api.PayApi;

import org.junit.rules.ExternalResource;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Plays the pay server with MockWebServer (answers by path, the defaults below unless a test sets
 * another), points the app's manifest setting at it and starts every test with a fresh PaySdk.
 */
public class PayServerRule extends ExternalResource {
    public final MockWebServer server = new MockWebServer();
    public final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    public final List<RecordedRequest> requests = new ArrayList<>();
    private final AtomicInteger orders = new AtomicInteger();

    @Override
    protected void before() throws Throwable {
        answer("time", "1700000000");
        answer("config", "{\"sdkConfigs\":[{\"sdk\":1,\"params\":\"p\"}]}");
        answer("payways", "{\"mList\":[{\"mType\":1,\"mDiscount\":80,\"mDiscountMsg\":\"%.1f折\",\"mSdks\":[1]}]}");
        answer("order/query", "{\"status\":2}");
        answer("trace", "null");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (requests) {
                    requests.add(request);
                }
                String path = request.getPath().substring(1);
                if (path.equals("order/create") && !answers.containsKey(path)) {
                    // a fresh order for the first sdk asked for, as the server picks it
                    String sdk = form(request).get("sdks").split(",")[0];
                    return new MockResponse().setBody("{\"result\":0,\"data\":{\"orderId\":\"o" + orders.incrementAndGet()
                            + "\",\"sdk\":" + sdk + ",\"noCheckOrder\":false}}");
                }
                MockResponse answer = answers.get(path);
                return answer == null ? new MockResponse().setResponseCode(404) : answer;
            }
        });
        server.start();
        resetPaySdk();
    }

    /** Forgets an earlier test's init, app id, flow, provider and traces. */
    public static void resetPaySdk() throws Exception {
        for (String name : new String[]{"globalInited", "sdkInited", "payPending", "currentPay", "payWayProvider", "tracer",
                "appId", "apiSecret"}) {
            Field field = PaySdk.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
    }

    @Override
    protected void after() {
        try {
            server.shutdown();
        } catch (Exception ignored) {
        }
    }

    public void answer(String path, String data) {
        answer(path, 0, data);
    }

    public void answer(String path, int result, String data) {
        answers.put(path, new MockResponse().setBody("{\"result\":" + result + ",\"message\":\"m\",\"data\":" + data + "}"));
    }

    /** Points the manifest's pay server setting at this server. */
    public void pointAppAt(Activity activity) {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString(PayApi.SERVER_URL_KEY, server.url("/").toString());
    }

    /** A request's form fields. */
    public static Map<String, String> form(RecordedRequest request) {
        Map<String, String> form = new HashMap<>();
        for (String pair : request.getBody().clone().readUtf8().split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                form.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError(e);
            }
        }
        return form;
    }

    /** The requests to a path so far. */
    public List<RecordedRequest> requests(String path) {
        List<RecordedRequest> found = new ArrayList<>();
        synchronized (requests) {
            for (RecordedRequest request : requests) {
                if (request.getPath().equals("/" + path)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    /**
     * Runs the main looper, where the server's answers and delayed posts arrive, with its clock
     * keeping pace, until the condition holds (10 s at most).
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            TimeUnit.MILLISECONDS.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
    }
}
