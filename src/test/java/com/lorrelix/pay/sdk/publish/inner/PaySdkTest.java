package com.lorrelix.pay.sdk.publish.inner;

import static com.lorrelix.pay.sdk.publish.inner.PayServerRule.await;
import static com.lorrelix.pay.sdk.publish.inner.PayServerRule.form;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.abc.def.ghi.ISelectPayWay;
import com.abc.def.ghi.ISelectPayWay.PayWay;
import com.lorrelix.pay.sdk.publish.inner.manager.PayChannelRegistry;
import com.lorrelix.pay.sdk.publish.stub.StubPayChannel;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class PaySdkTest {
    @Rule
    public PayServerRule server = new PayServerRule();

    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    private StubPayChannel stubChannel;
    private HeldPayChannel heldChannel;
    private final List<String> results = new ArrayList<>();
    /** Each showSelectUi call; the provider picks the way in pick once, then leaves the choice open. */
    private final List<List<PayWay>> offers = new ArrayList<>();
    private final List<Map<PayWay, String>> discounts = new ArrayList<>();
    private PayWay pick = PayWay.ALI_PAY;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        server.pointAppAt(activity);
        stubChannel = (StubPayChannel) PayChannelRegistry.getInstance().getChannel(1);
        stubChannel.setAnswer(-1);
        heldChannel = (HeldPayChannel) PayChannelRegistry.getInstance().getChannel(2);
        heldChannel.calls.clear();
        PaySdk.setPayWayProvider(new ISelectPayWay() {
            @Override
            public void showSelectUi(android.app.Activity a, int amount, String productName, List<PayWay> payWays,
                                     Map<PayWay, String> discountMsg, OnSelectResult result) {
                offers.add(payWays);
                discounts.add(discountMsg);
                if (offers.size() == 1) {
                    result.startPay(pick);
                }
            }
        });
    }

    private String init() throws InterruptedException {
        final List<String> initResults = new ArrayList<>();
        PaySdk.init(activity, "app", "secret", (ok, code, msg) -> initResults.add(ok + " " + code));
        await(() -> !initResults.isEmpty());
        return initResults.get(0);
    }

    private void pay(boolean needCheckOrder) {
        PaySdk.pay(activity, "m1", 1000, "gems", "100 gems",
                (orderId, result, errorCode, msg) -> results.add(orderId + " " + result + " " + errorCode), needCheckOrder);
    }

    private String payResult() throws InterruptedException {
        await(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void paidOrderIsCheckedAndDiscounted() throws Exception {
        assertEquals("true 0", init());
        Map<String, String> config = form(server.requests("config").get(0));
        assertEquals("app", config.get("appId"));
        assertEquals("1700000000", config.get("time"));
        assertEquals("d1377d2d63f40b670cfc8e9448ef9bbd", config.get("sign"));

        stubChannel.setAnswer(0);
        pay(true);
        assertEquals("o1 0 0", payResult());
        assertEquals(Arrays.asList(PayWay.ALI_PAY), offers.get(0));
        assertEquals("8.0折", discounts.get(0).get(PayWay.ALI_PAY));
        Map<String, String> order = form(server.requests("order/create").get(0));
        assertEquals("800", order.get("amount"));
        assertEquals("1", order.get("payType"));
        assertEquals("o1", form(server.requests("order/query").get(0)).get("orderId"));
        assertEquals(1, offers.size());
    }
}
