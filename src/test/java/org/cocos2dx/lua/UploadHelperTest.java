package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadHelperTest {
    private final MockWebServer server = new MockWebServer();
    private ShadowActivity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        activity = shadowOf(Robolectric.buildActivity(AppActivity.class).setup().get());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Polls an upload until it ends (10 s at most). */
    static int awaitUpload(int key) throws InterruptedException {
        for (int i = 0; i < 1000 && UploadHelper.getUploadStatus(key) == UploadHelper.UPRESULT_PENDING; i++) {
            Thread.sleep(10);
        }
        return UploadHelper.getUploadStatus(key);
    }

    static File file(String name, byte[] content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void uploadSendsSessionAndImageAndReportsTheAnswer() throws Exception {
        File image = file("photo.jpg", new byte[]{1, 2, 3});
        server.enqueue(new MockResponse().setBody("http://img/1.jpg"));
        int key = UploadHelper.upload(image.getPath(), "image/jpeg", server.url("/up").toString(), "sess");
        assertEquals(UploadHelper.UPRESULT_SUCCESS, awaitUpload(key));
        assertEquals("http://img/1.jpg", UploadHelper.getUploadResult(key));
        String body = server.takeRequest().getBody().readUtf8();
        assertTrue(body, body.contains("name=\"s\"") && body.contains("sess"));
        assertTrue(body, body.contains("name=\"img\"; filename=\"photo.jpg\""));

        server.enqueue(new MockResponse().setResponseCode(500));
        key = UploadHelper.upload(image.getPath(), "image/jpeg", server.url("/up").toString(), "sess");
        assertEquals(UploadHelper.UPRESULT_FAIL, awaitUpload(key));
    }

    @Test
    public void pickedImageIsSavedAsJpegAndSent() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        int key = UploadHelper.chooseAndUploadImage(UploadHelper.IMAGE_FROM_STORAGE, server.url("/up").toString(), "k", 0);
        Intent pick = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(Environment.getExternalStorageDirectory(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(UploadHelper.UPRESULT_SUCCESS, awaitUpload(key));
        byte[] saved = Files.readAllBytes(new File(UploadHelper.sCaptureUri.getPath()).toPath());
        assertEquals((byte) 0xff, saved[0]);
        assertEquals((byte) 0xd8, saved[1]);
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertTrue(request.getBody().readUtf8().contains("filename=\"badam_hall_temp.jpg\""));
    }

    @Test
    public void cameraImageOverTheLimitIsShrunkUnderIt() throws Exception {
        MediaScanner.install();
        server.enqueue(new MockResponse().setBody("ok"));
        int key = UploadHelper.chooseAndUploadImage(UploadHelper.IMAGE_BY_CAMERA, server.url("/up").toString(), "k", 40000);
        Intent camera = activity.getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap noise = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int y = 0; y < 600; y++) {
            for (int x = 0; x < 600; x++) {
                noise.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
            }
        }
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            noise.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        activity.receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(UploadHelper.UPRESULT_SUCCESS, awaitUpload(key));
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        File shrunk = new File(UploadHelper.sCompressedImageUri.getPath());
        assertTrue("shrunk to " + shrunk.length(), shrunk.length() > 1000 && shrunk.length() <= 40000);
        assertTrue(request.getBodySize() > shrunk.length() && request.getBodySize() < shrunk.length() + 1000);
        assertTrue(request.getBody().readUtf8().contains("filename=\"badam_hall_temp2.jpg\""));
    }

    @Test
    public void unknownSourceIsRefused() {
        assertEquals(-1, UploadHelper.chooseAndUploadImage(3, "http://localhost/", "k", 0));
        assertNull(activity.getNextStartedActivity());
    }
}
