package com.lorrelix.pay.sdk.publish.util;

import android.util.Log;

/**
 * The SDK's log: a format and its arguments, to android.util.Log.
 */
public class Log2 {
    private static final String TAG = "PaySdk";

    public static void info(String format, Object... args) {
        Log.i(TAG, args.length == 0 ? format : String.format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, args.length == 0 ? format : String.format(format, args));
    }
}
