/*
 * Checks AppInfo.isAvailable for each kind of pay way on a Robolectric activity. WeChat pay
 * depends on a package being installed, phone bill pay on the SIM state, and Alipay on neither. A
 * way fetched by an unlisted number is reported unavailable.
 */
package com.lorrelix.pay.sdk.publish.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import com.abc.def.ghi.ISelectPayWay.PayWay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void weChatNeedsItsApp() {
        assertFalse(AppInfo.isAvailable(activity, PayWay.WE_CHAT_PAY));
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Installing a package with this name through the shadow package manager is the only
        // change between the two asserts, so that package alone decides the answer.
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        assertTrue(AppInfo.isAvailable(activity, PayWay.WE_CHAT_PAY));
    }

    @Test
    public void phoneBillPayNeedsAReadySim() {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Only the SIM state changes between the asserts, so absent versus ready alone decides the
        // result.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(AppInfo.isAvailable(activity, PayWay.SHORT_TERM_PAY));
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        assertTrue(AppInfo.isAvailable(activity, PayWay.SHORT_TERM_PAY));
    }

    @Test
    public void otherWaysAreAlwaysAvailableAndUnknownOnesNever() {
        assertTrue(AppInfo.isAvailable(activity, PayWay.ALI_PAY));
        assertFalse(AppInfo.isAvailable(activity, PayWay.get(9)));
    }
}
