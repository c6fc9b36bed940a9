/*
 * Turns an alarm broadcast into a status-bar notification. onReceive accepts only the action built
 * from the app's package name plus ".alarm.notify", and handleAlarmNotify reads title, content, a
 * payload extra and a request code from the intent. Tapping the notification opens AppActivity
 * with the payload passed through. The request code is both the PendingIntent request code and the
 * notification id, so a later alarm with the same code replaces the earlier one.
 */
package org.cocos2dx.lua;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

@SuppressLint("NewApi")
public class AlarmReceiver extends BroadcastReceiver {
	public static final String TAG = AlarmReceiver.class.getSimpleName();
	/**
	 * Filled on the first broadcast and kept static, so later receiver instances reuse it instead
	 * of asking the context again.
	 */
	static String sPackageName = "";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, String.format("recv %s", action));
		if (TextUtils.isEmpty(sPackageName)) {
			sPackageName = context.getApplicationInfo().packageName;
		}
		// E.g. for package a.b the only handled action is a.b.alarm.notify; any other action is
		// logged and dropped.
		if ((sPackageName + ".alarm.notify").equals(action)) {
			handleAlarmNotify(context, intent);
		}
	}

	private void handleAlarmNotify(Context context, Intent intent) {
		NotificationManager mgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent launchIntent = new Intent(context, AppActivity.class);
		String extra = intent.getStringExtra("_gh_notify_extra");
		launchIntent.putExtra("_gh_extra", extra);

		Log.d(TAG, String.format("handleAlarmNotify launchExtra \"%s\"", extra));

		String title = intent.getStringExtra("_gh_notify_title");
		String content = intent.getStringExtra("_gh_notify_content");
		// A missing code defaults to 0, so alarms sent without one share notification id 0 and
		// overwrite each other.
		int reqCode = intent.getIntExtra("_gh_notify_reqcode", 0);

		// FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
		// request code, so the newest payload is the one delivered on tap.
		PendingIntent pIntent = PendingIntent.getActivity(context, reqCode,
				launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The icon id comes from R.drawable.icon by reflection, and ResProxy yields -1 if it is
		// absent; auto-cancel removes the notification once tapped.
		Notification noti = new Notification.Builder(context)
				.setSmallIcon(ResProxy.getInt(context, "drawable", "icon"))
				.setContentTitle(title).setContentText(content)
				.setContentIntent(pIntent).setAutoCancel(true).build();

		mgr.notify(reqCode, noti);
	}
}
