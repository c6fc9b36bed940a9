/*
 * Checks whether the device is ready for one pay way. WE_CHAT_PAY and QQ_PAY need their app's
 * package to be installed, and SHORT_TERM_PAY needs a ready SIM. Every other way passes, including
 * ALI_PAY, UNION_PAY and JD_PAY.
 */
package com.lorrelix.pay.sdk.publish.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.abc.def.ghi.ISelectPayWay;

/**
 * Whether a pay way can be used on this device.
 */
public class AppInfo {
    public static boolean isAvailable(Activity activity, ISelectPayWay.PayWay payWay) {
        // A null way, which is what PayWay.get returns for an unknown type, is never available.
        if (payWay == null) {
            return false;
        }
        switch (payWay) {
            case WE_CHAT_PAY:
                return isInstalled(activity, "com.tencent.mm");
            case QQ_PAY:
                return isInstalled(activity, "com.tencent.mobileqq");
            case SHORT_TERM_PAY:
                // paid by phone bill, so a ready SIM card is needed
                TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
            default:
                return true;
        }
    }

    private static boolean isInstalled(Activity activity, String packageName) {
        try {
            // Flags 0 only asks whether the package exists; a missing package throws rather than
            // returning null.
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
