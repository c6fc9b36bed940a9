/*
 * Runs PaySdk end to end under Robolectric against the mock server in PayServerRule. A stub
 * channel (id 1) answers each payment with a preset result, and HeldPayChannel (id 2) keeps
 * payments open. setUp starts AppActivity, calls server.pointAppAt, resets both channels and
 * installs a pay way provider that records each offer and answers only while pick is set. Helpers
 * wrap init and pay, collect listener outcomes as strings such as "o1 0 0" (order id, result,
 * error code) and wait for them. Tests then check those strings and the form fields each endpoint
 * received.
 */
package com.lorrelix.pay.sdk.publish.inner;

import static com.lorrelix.pay.sdk.publish.inner.PayServerRule.await;
import static com.lorrelix.pay.sdk.publish.inner.PayServerRule.form;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.abc.def.ghi.ISelectPayWay;
import com.abc.def.ghi.ISelectPayWay.PayWay;
import com.lorrelix.pay.sdk.publish.R;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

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
    /**
     * Each pay outcome as "orderId result errorCode", taken oldest first by payResult.
     */
    private final List<String> results = new ArrayList<>();
    /** Each showSelectUi call; the provider picks the way in pick once, then leaves the choice open. */
    private final List<List<PayWay>> offers = new ArrayList<>();
    /**
     * The discountMsg map of each showSelectUi call, kept in step with offers.
     */
    private final List<Map<PayWay, String>> discounts = new ArrayList<>();
    /**
     * Cleared after one use; a test that pays again must set it again to get another choice.
     */
    private PayWay pick = PayWay.ALI_PAY;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through create, start and resume, and onCreate runs
        // PaySdk.initGlobal.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        server.pointAppAt(activity);
        // The registry hands back the channel objects ServiceLoader created, so the test steers
        // them directly. Answer -1 is the default, which the unpaid-channel test sees as a failed
        // payment.
        stubChannel = (StubPayChannel) PayChannelRegistry.getInstance().getChannel(1);
        stubChannel.setAnswer(-1);
        heldChannel = (HeldPayChannel) PayChannelRegistry.getInstance().getChannel(2);
        // The registry is a static singleton, so its channel objects can outlive one test; the
        // call log is cleared here.
        heldChannel.calls.clear();
        // Replaces the SDK's dialog, so offers are recorded and answered without any UI.
        PaySdk.setPayWayProvider(new ISelectPayWay() {
            @Override
            public void showSelectUi(android.app.Activity a, int amount, String productName, List<PayWay> payWays,
                                     Map<PayWay, String> discountMsg, OnSelectResult result) {
                offers.add(payWays);
                discounts.add(discountMsg);
                // Once pick is spent, later offers stay unanswered, which lets a test count
                // reopened choices in offers.
                if (pick != null) {
                    PayWay way = pick;
                    pick = null;
                    result.startPay(way);
                }
            }
        });
    }

    /**
     * Runs PaySdk.init with app id "app" and secret "secret", waits for the first listener call
     * and returns it as "ok code", e.g. "false 1001".
     */
    private String init() throws InterruptedException {
        final List<String> initResults = new ArrayList<>();
        PaySdk.init(activity, "app", "secret", (ok, code, msg) -> initResults.add(ok + " " + code));
        await(() -> !initResults.isEmpty());
        return initResults.get(0);
    }

    /**
     * Pays 1000 for the product "gems"; the dialog test sees this price as "10.00".
     */
    private void pay(boolean needCheckOrder) {
        PaySdk.pay(activity, "m1", 1000, "gems", "100 gems",
                (orderId, result, errorCode, msg) -> results.add(orderId + " " + result + " " + errorCode), needCheckOrder);
    }

    private String payResult() throws InterruptedException {
        await(() -> !results.isEmpty());
        return results.remove(0);
    }

    /**
     * Waits half a second, so a late request or result would have arrived before a test asserts
     * that none did.
     */
    private static void idle() throws InterruptedException {
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void paidOrderIsCheckedAndDiscounted() throws Exception {
        assertEquals("true 0", init());
        Map<String, String> config = form(server.requests("config").get(0));
        assertEquals("app", config.get("appId"));
        assertEquals("1700000000", config.get("time"));
        // The expected signature is the MD5 hex of "app1700000000secret", built the way
        // PayApi.sign builds it from app id, server time and secret.
        assertEquals("d1377d2d63f40b670cfc8e9448ef9bbd", config.get("sign"));

        stubChannel.setAnswer(0);
        pay(true);
        assertEquals("o1 0 0", payResult());
        assertEquals(Arrays.asList(PayWay.ALI_PAY), offers.get(0));
        // The asserts expect the mock server's default list to discount ALI_PAY at 80: the order
        // goes out at 800 instead of 1000, and the format renders 80 in tenths as "8.0折".
        assertEquals("8.0折", discounts.get(0).get(PayWay.ALI_PAY));
        Map<String, String> order = form(server.requests("order/create").get(0));
        assertEquals("800", order.get("amount"));
        assertEquals("1", order.get("payType"));
        assertEquals("o1", form(server.requests("order/query").get(0)).get("orderId"));
        // Only one offer was made, so a paid order does not reopen the choice.
        assertEquals(1, offers.size());
    }

    @Test
    public void initFailuresAreReportedWithTheirCodes() throws Exception {
        // Each init stage has its own failure code. A failed time fetch gives 1001, an HTTP error
        // on config 1004, a config reply with a nonzero result 1002, and a dropped connection
        // 1003. Answers set here stay for the inits that follow, so each stage is reached only
        // after the earlier ones answer well.
        server.answers.put("time", new MockResponse().setResponseCode(500));
        assertEquals("false 1001", init());
        server.answer("time", "1700000000");
        server.answers.put("config", new MockResponse().setResponseCode(500));
        assertEquals("false 1004", init());
        server.answer("config", 7, "null");
        assertEquals("false 1002", init());
        server.answers.put("config", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        assertEquals("false 1003", init());
    }

    @Test
    public void payBeforeInitReportsFailureOrReplaysAfterInit() throws Exception {
        // no init yet, so no app id to init with
        pay(true);
        assertEquals("null -1 1000", payResult());
        // A failed init still leaves pay refused with 1000, and no choice is offered.
        server.answers.put("config", new MockResponse().setResponseCode(500));
        assertEquals("false 1004", init());
        pay(true);
        assertEquals("null -1 1000", payResult());
        assertEquals(0, offers.size());

        // No init call comes before this pay, yet it succeeds once config answers.
        server.answer("config", "{\"sdkConfigs\":[{\"sdk\":1,\"params\":\"p\"}]}");
        stubChannel.setAnswer(0);
        pay(true);
        assertEquals("o1 0 0", payResult());
    }

    @Test
    public void everyPayWithoutTheGlobalInitReports1000() throws Exception {
        // With the state from the global init reset, init still succeeds but every pay is refused
        // with 1000.
        PayServerRule.resetPaySdk();
        assertEquals("true 0", init());
        pay(true);
        assertEquals("null -1 1000", payResult());
        pay(true);
        assertEquals("null -1 1000", payResult());
    }

    @Test
    public void serverMaySkipTheOrderCheck() throws Exception {
        init();
        // noCheckOrder true ends the payment with the channel's result and no order query, even
        // though the pay asked for a check.
        server.answer("order/create", "{\"orderId\":\"n1\",\"sdk\":1,\"noCheckOrder\":true}");
        stubChannel.setAnswer(0);
        pay(true);
        assertEquals("n1 0 0", payResult());
        assertEquals(0, server.requests("order/query").size());
    }

    @Test
    public void orderCheckReportsFailureCancelAndTimeout() throws Exception {
        init();
        stubChannel.setAnswer(0);
        // Status 3 (failed) gives error 1013 even though the channel reported the payment as paid.
        server.answer("order/query", "{\"status\":3}");
        pay(true);
        assertEquals("o1 -1 1013", payResult());

        server.answer("order/query", "{\"status\":255}");
        // Status 255 (cancelled) becomes result -2 with error code -1. pick is set again because
        // the provider spent it on the previous pay.
        pick = PayWay.ALI_PAY;
        pay(true);
        assertEquals("o2 -2 -1", payResult());

        // still processing through quick rounds until the 3 s wait has passed
        server.answer("order/query", "{\"status\":1}");
        pick = PayWay.ALI_PAY;
        long start = System.currentTimeMillis();
        pay(true);
        assertEquals("o3 -1 1013", payResult());
        assertTrue(System.currentTimeMillis() - start >= 3000);
    }

    @Test
    public void playerCancelInTheChannelEndsThePayment() throws Exception {
        init();
        stubChannel.setAnswer(-2);
        pay(true);
        // A cancel inside the channel surfaces as -2 with error 2001, and no second order is
        // created for another channel.
        assertEquals("o1 -2 2001", payResult());
        assertEquals(1, server.requests("order/create").size());
    }

    @Test
    public void failingChannelIsDroppedForTheNextOne() throws Exception {
        // Channels 1 and 2 are both enabled and both take ALI_PAY. When the stub fails, a second
        // order goes out for channel 2 only, at the full 1000, since mDiscount 100 is no discount.
        server.answer("config", "{\"sdkConfigs\":[{\"sdk\":1,\"params\":\"p\"},{\"sdk\":2,\"params\":\"q\"}]}");
        server.answer("payways", "{\"mList\":[{\"mType\":1,\"mDiscount\":100,\"mSdks\":[1,2]}]}");
        init();
        pay(true);
        await(() -> heldChannel.pending != null);
        assertEquals("1,2", form(server.requests("payways").get(0)).get("sdks"));
        assertEquals("1,2", form(server.requests("order/create").get(0)).get("sdks"));
        assertEquals("2", form(server.requests("order/create").get(1)).get("sdks"));
        assertEquals("1000", form(server.requests("order/create").get(1)).get("amount"));
        assertEquals("pay o2 ALI_PAY", heldChannel.calls.get(0));
        heldChannel.pending.onResult(0, 0, 0, "paid");
        assertEquals("o2 0 0", payResult());
    }

    @Test
    public void unpaidLastChannelEndsWith1006IsTracedAndReopensTheChoice() throws Exception {
        init();
        // With needCheckOrder false and the stub failing as the only channel, the payment ends
        // with 1006. A trace is uploaded and the choice is offered again, which makes two offers.
        pay(false);
        assertEquals("o1 -1 1006", payResult());
        assertEquals("false", form(server.requests("order/create").get(0)).get("needCheckOrder"));
        await(() -> offers.size() == 2 && server.requests("trace").size() == 1);
        String traces = form(server.requests("trace").get(0)).get("traces");
        assertTrue(traces, traces.contains("\"mStage\":\"after\"") && traces.contains("\"mErrorCode\":1006")
                && traces.contains("\"mOrderId\":\"o1\""));
    }

    @Test
    public void noPayWayOnTheDeviceIsReportedWithoutRetry() throws Exception {
        init();
        // WeChat pay needs the WeChat app, which this device lacks
        server.answer("payways", "{\"mList\":[{\"mType\":3,\"mDiscount\":100,\"mSdks\":[1]}]}");
        pay(true);
        // Every unusable payways answer ends the same way with 1018 and no order. That covers a
        // device lacking the offered way, a nonzero result, a JSON null body, and a reply without
        // its list.
        assertEquals("null -1 1018", payResult());
        server.answer("payways", 5, "null");
        pay(true);
        assertEquals("null -1 1018", payResult());
        server.answers.put("payways", new MockResponse().setBody("null"));
        pay(true);
        assertEquals("null -1 1018", payResult());
        // an answer without its list
        server.answer("payways", "{}");
        pay(true);
        assertEquals("null -1 1018", payResult());
        idle();
        // There is one request per pay, so none of the four failures was retried, and no choice
        // was shown.
        assertEquals(4, server.requests("payways").size());
        assertEquals(0, offers.size());
    }

    @Test
    public void secondPayWhileOneRunsIsRefused() throws Exception {
        server.answer("config", "{\"sdkConfigs\":[{\"sdk\":2,\"params\":\"q\"}]}");
        server.answer("payways", "{\"mList\":[{\"mType\":1,\"mDiscount\":100,\"mSdks\":[2]}]}");
        init();
        pay(true);
        await(() -> heldChannel.pending != null);
        pay(true);
        // A pay while the held payment is still open is refused with 1005, before any payways
        // request is sent.
        assertEquals("null -1 1005", payResult());
        idle();
        assertEquals(1, server.requests("payways").size());
    }

    @Test
    public void lifecycleAndActivityResultsReachTheChannels() throws Exception {
        server.answer("config", "{\"sdkConfigs\":[{\"sdk\":2,\"params\":\"q\"}]}");
        init();
        // Only events after init enabled the held channel are recorded. The stop step adds
        // nothing, because channels receive only resume, pause and destroy.
        controller.pause().resume();
        PaySdk.dispatchActivityResult(42, 0, null);
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("pause", "resume", "result 42", "pause", "destroy"), heldChannel.calls);
    }

    private Dialog choiceDialog() throws InterruptedException {
        // A null provider makes PaySdk fall back to DefaultPayWaySelector, so a real dialog
        // appears.
        PaySdk.setPayWayProvider(null);
        init();
        pay(true);
        // Waits until the latest dialog is the choice dialog, recognised by its choices container.
        await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.choices_container) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void choiceDialogShowsTheOfferedWaysAndStartsTheTappedOne() throws Exception {
        // Loads the "wy" texts into LocaleText, so the labels below come from that language
        // instead of the defaults.
        AppActivity.setPayLanguage("wy");
        server.answer("payways", "{\"mList\":[{\"mType\":1,\"mDiscount\":80,\"mDiscountMsg\":\"%.1f折\",\"mSdks\":[1]},"
                + "{\"mType\":3,\"mDiscount\":90,\"mDiscountMsg\":\"%.1f折\",\"mSdks\":[1]},"
                + "{\"mType\":4,\"mDiscount\":100,\"mDiscountMsg\":\"%.1f折\",\"mSdks\":[1]}]}");
        Dialog dialog = choiceDialog();
        View content = dialog.getWindow().getDecorView();
        assertEquals("پۇل تۆلەش", text(content, R.id.pay_title));
        assertEquals("باھاسى:", text(content, R.id.price_label));
        assertEquals("10.00", text(content, R.id.price));
        assertEquals("gems", text(content, R.id.goods));
        ViewGroup rows = (ViewGroup) dialog.findViewById(R.id.choices_container);
        // Types 1, 3 and 4 are offered, but WE_CHAT_PAY (3) is unavailable on this device, which
        // leaves the ALI_PAY and UNION_PAY rows. Only ALI_PAY's 80 gets a badge, while UNION_PAY's
        // 100 shows none.
        assertEquals(2, rows.getChildCount());
        assertEquals("ئالىپەي", text(rows.getChildAt(0), R.id.pay_way_name));
        assertEquals("8.0折", text(rows.getChildAt(0), R.id.discount));
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.discount_bg).getVisibility());
        assertEquals("بانكا كارتىسى", text(rows.getChildAt(1), R.id.pay_way_name));
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.discount_bg).getVisibility());

        // Tapping the UNION_PAY row's icon creates an order with payType 4 at the undiscounted
        // 1000.
        rows.getChildAt(1).findViewById(R.id.img_btn).performClick();
        assertFalse(dialog.isShowing());
        await(() -> server.requests("order/create").size() == 1);
        Map<String, String> order = form(server.requests("order/create").get(0));
        assertEquals("4", order.get("payType"));
        assertEquals("1000", order.get("amount"));
    }

    @Test
    public void closeButtonOnlyDismissesTheChoice() throws Exception {
        Dialog dialog = choiceDialog();
        dialog.findViewById(R.id.close_btn).performClick();
        assertFalse(dialog.isShowing());
        // After the wait there is neither a pay result nor an order, so closing the dialog reports
        // nothing to the pay listener.
        idle();
        assertTrue(results.isEmpty());
        assertEquals(0, server.requests("order/create").size());
    }
}
