package com.lorrelix.pay.sdk.publish.util;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * The SDK's log: a format and its arguments, to android.util.Log. Like Log, it never throws: a
 * format that does not fit its arguments is logged as it stands, followed by the arguments.
 */
public class Log2 {
    private static final String TAG = "PaySdk";

    public static void info(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        if (args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return format + " " + Arrays.toString(args);
        }
    }
}
