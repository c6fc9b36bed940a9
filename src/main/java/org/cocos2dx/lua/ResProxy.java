/*
 * Looks up a resource id by reflection on the app's generated R class, e.g. getInt(ctx,
 * "drawable", "icon") reads <package>.R$drawable.icon, returning -1 and logging if the class or
 * field is missing.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.util.Log;

public class ResProxy {
	public static final String TAG = ResProxy.class.getSimpleName();

	public static int getInt(Context context, String innerClass, String fieldName) {
		String pkgName = context.getApplicationInfo().packageName;
		String className = pkgName + ".R$" + innerClass;
		try {
			Class<?> rClass = Class.forName(className);
			return rClass.getField(fieldName).getInt(null);
		} catch (Exception ex) {
			Log.e(TAG, "get int fail", ex);
		}
		return -1;
	}
}
