/*
 * Runs a full init and pay against a real local pay server process rather than MockWebServer.
 * Before each test the PaySdk static state is cleared, and the server is launched from a Java
 * source file unless the port already answers. After the test, only a server that this class
 * launched is stopped. The test inits the SDK, waits for its callback, pays, clicks the first
 * choice in the dialog and expects the channel's unpaid answer.
 */
package org.cocos2dx.lua;

import static com.lorrelix.pay.sdk.publish.inner.PayServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.dorbetia.gamehall.R;
import com.lorrelix.pay.sdk.publish.inner.PayServerRule;
import com.lorrelix.pay.sdk.publish.inner.PaySdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app against the pay server stand-in at the manifest's URL (127.0.0.1:8765), starting
 * the stand-in first if nothing listens there, and pays through the stand-in channel.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private Process payServer;

    @Before
    public void startPayServer() throws Exception {
        // The reset runs before the early return, so the SDK state is cleared whether or not a
        // server is started here.
        PayServerRule.resetPaySdk();
        if (listening()) {
            return;
        }
        payServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/PayServer.java", "stubs/server/payserver.properties")
                .inheritIO().start();
        // Waits up to 30 s in 200 ms steps for the port to open. If it never opens, no error is
        // raised here and the test's awaits time out instead.
        long end = System.currentTimeMillis() + 30000;
        while (!listening() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
    }

    @After
    public void stopPayServer() {
        if (payServer != null) {
            payServer.destroy();
        }
    }

    /**
     * A successful connect is taken to mean the server is up. Any exception, such as a refused
     * connection, means it is not.
     */
    private static boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", 8765)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void payRunsToTheStandInChannelsUnpaidAnswer() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        AppActivity.setPayLanguage("cn");
        List<String> results = new ArrayList<>();
        PaySdk.init(activity, "demo-app", "demo-secret", (ok, code, msg) -> results.add(ok + " " + code));
        await(() -> !results.isEmpty());
        assertEquals("true 0", results.get(0));

        PaySdk.pay(activity, "m1", 600, "gems", "60 gems",
                (orderId, result, errorCode, msg) -> results.add(orderId + " " + result + " " + errorCode), true);
        await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.choices_container) != null);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.choices_container)).getChildAt(0).performClick();
        await(() -> results.size() > 1);
        // The order id must be SO followed by digits, with result -1 and error code 1006. The
        // message argument shows the actual line on a mismatch.
        assertTrue(results.get(1), results.get(1).matches("SO\\d+ -1 1006"));
    }
}
