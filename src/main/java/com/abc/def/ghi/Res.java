package com.abc.def.ghi;

import android.content.Context;

/**
 * Resource ids looked up by name in the app's own package.
 */
public class Res {
    private final Context context;

    private Res(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Res getInstance(Context context) {
        return new Res(context);
    }

    public int getDrawable(String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
