/*
 * Launches AppActivity and checks its result routing. Picks started by UploadHelper go back to it,
 * a storage pick from AvatarHelper leads on to a crop, and any other request code reaches the pay
 * SDK's result listener. A second test checks that setPayLanguage replaces LocaleText's strings
 * for the two codes it knows and leaves them as they were for an unknown code.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lorrelix.pay.sdk.publish.inner.LocaleText;
import com.lorrelix.pay.sdk.publish.inner.PaySdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void launchInitsHelpersAndRoutesResults() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // UploadHelper is ready: a pick is asked with its own code and its cancel lands as a failure
        int key = UploadHelper.chooseAndUploadImage(UploadHelper.IMAGE_FROM_STORAGE, "http://localhost/", "s", 0);
        Intent pick = shadow.getNextStartedActivity();
        shadow.receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(UploadHelper.UPRESULT_FAIL, UploadHelper.getUploadStatus(key));

        // AvatarHelper is ready: its pick result reaches it and leads to the crop
        AvatarHelper.getImageFromStorage();
        Intent avatarPick = shadow.getNextStartedActivity();
        shadow.receiveResult(avatarPick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://media/1")));
        assertEquals("com.android.camera.action.CROP", shadow.getNextStartedActivity().getAction());

        // any other code goes to the pay SDK's listener
        final List<Integer> codes = new ArrayList<>();
        PaySdk.setResultListener((requestCode, resultCode, data) -> codes.add(requestCode));
        // Request code 77 belongs to neither helper, so it is expected to reach the listener. The
        // listener is set only after the helper results have been delivered, so exactly one code
        // is expected.
        activity.startActivityForResult(new Intent("pay.channel"), 77);
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(List.of(77), codes);
    }

    @Test
    public void payLanguageFillsLocaleTextOnlyForKnownLanguages() {
        String before = LocaleText.get("WE_CHAT_PAY", "default");
        AppActivity.setPayLanguage("xx");
        assertEquals(before, LocaleText.get("WE_CHAT_PAY", "default"));
        AppActivity.setPayLanguage("wy");
        assertEquals("ئۈندىدار", LocaleText.get("WE_CHAT_PAY", "default"));
        AppActivity.setPayLanguage("cn");
        assertEquals("微信", LocaleText.get("WE_CHAT_PAY", "default"));
    }
}
