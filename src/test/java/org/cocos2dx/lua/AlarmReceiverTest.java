/*
 * Checks three things. An alarm broadcast with the notify action makes AlarmReceiver post a
 * notification built from the intent's extras, and a different action posts nothing. ResProxy
 * resolves resource ids by type and name against the app's R, returning -1 for a missing name. The
 * extras carry a title, content, an extra string handed on to the opened activity, and a request
 * code that becomes the notification id.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorbetia.gamehall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Every test sends this intent, and only the action varies, so the receiver's action check
     * alone decides whether a notification appears.
     */
    private static Intent alarm(String action) {
        return new Intent(action).putExtra("_gh_notify_title", "Daily gift")
                .putExtra("_gh_notify_content", "Come and take it").putExtra("_gh_notify_extra", "gift=1")
                .putExtra("_gh_notify_reqcode", 7);
    }

    @Test
    public void alarmBroadcastPostsANotificationThatOpensTheApp() {
        app.sendBroadcast(alarm("com.dorbetia.gamehall.alarm.notify"));
        // The broadcast is delivered through the main looper, so the looper must be idled before
        // the notification can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = notifications.getNotification(7);
        assertEquals("Daily gift", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come and take it", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("gift=1", opens.getStringExtra("_gh_extra"));
    }

    @Test
    public void otherActionPostsNothing() {
        // onReceive is called directly, so an empty list cannot come from the broadcast never
        // having been dispatched.
        new AlarmReceiver().onReceive(app, alarm("com.dorbetia.gamehall.alarm.other"));
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void resourceIdsComeFromTheAppsOwnR() {
        assertEquals(R.drawable.icon, ResProxy.getInt(app, "drawable", "icon"));
        assertEquals(-1, ResProxy.getInt(app, "drawable", "no_such_image"));
    }
}
