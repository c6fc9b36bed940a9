/*
 * Drives AvatarHelper through an AppActivity's results. A camera shot is handed to a crop whose
 * output is the avatar path, and a finished crop sets status 0. The cropped file is then uploaded
 * as a multipart body to a MockWebServer, whose reply becomes the upload result. A cancelled
 * storage pick sets status 1 and starts no crop.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class AvatarHelperTest {
    private ShadowActivity activity;

    @Before
    public void setUp() {
        activity = shadowOf(Robolectric.buildActivity(AppActivity.class).setup().get());
    }

    @Test
    public void cameraImageIsCroppedAndUploaded() throws Exception {
        MediaScanner.install();
        AvatarHelper.getImageByCamera();
        Intent camera = activity.getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri captured = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        activity.receiveResult(camera, Activity.RESULT_OK, null);
        // The status is still -1 after the camera result because the flow now waits on the crop.
        assertEquals(-1, AvatarHelper.getStatus());

        Intent crop = activity.getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(captured, crop.getData());
        Uri avatar = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(AvatarHelper.getAvatarPath(), avatar.getPath());
        // No crop activity runs here, so the test writes the cropped file itself at the output
        // path. This content is what the upload body is checked for.
        Files.write(new File(avatar.getPath()).toPath(), "avatar".getBytes());
        activity.receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals(0, AvatarHelper.getStatus());

        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("http://img/avatar.jpg"));
        server.start();
        AvatarHelper.uploadImage(server.url("/avatar").toString(), "cookie");
        // The upload finishes off the test thread, so the test waits on sLastUpload before it
        // reads the status and the result.
        assertEquals(UploadHelper.UPRESULT_SUCCESS, UploadHelperTest.awaitUpload(AvatarHelper.sLastUpload));
        assertEquals(UploadHelper.UPRESULT_SUCCESS, AvatarHelper.getUploadStatus());
        assertEquals("http://img/avatar.jpg", AvatarHelper.getUploadResult());
        String body = server.takeRequest().getBody().readUtf8();
        assertEquals(true, body.contains("filename=\"badam_hall_avatar.jpg\"") && body.contains("avatar"));
        server.shutdown();
    }

    @Test
    public void cancelledPickIsAnError() {
        AvatarHelper.getImageFromStorage();
        activity.receiveResult(activity.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(1, AvatarHelper.getStatus());
        assertEquals(null, activity.getNextStartedActivity());
    }
}
