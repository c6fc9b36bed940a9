package com.abc.def.ghi;

import android.content.Context;

/**
 * Resource ids looked up by name in the app's own package.
 */
public class Res {
    private static Res instance;
    private final Context context;

    private Res(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Res getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new Res(context);
        }
        return instance;
    }

    public int getDrawable(String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
