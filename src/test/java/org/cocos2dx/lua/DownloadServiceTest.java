/*
 * Tests DownloadService with a shadow DownloadManager whose bytes, total and status the test sets
 * through static fields. If the file already at the target path matches the MD5, it is installed
 * at once with no download. Any other file is deleted and a download is enqueued; its progress is
 * read by query on another thread and published as AppActivity.getDownloadPercentage. The
 * completion broadcast starts the install. A filename that climbs out of the download folder is
 * refused, and a null intent returns START_STICKY.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadServiceTest.ProgressingDownloadManager.class)
public class DownloadServiceTest {
    private static final String APK_MD5 = "44b7d352026ef7177875a6cb619d638f";
    private final Application app = RuntimeEnvironment.getApplication();
    private File apk;

    /** The download's progress and status (0: running until all bytes are there) as the DownloadManager reports them. */
    @Implements(DownloadManager.class)
    public static class ProgressingDownloadManager extends ShadowDownloadManager {
        /**
         * These are static and volatile because the service's polling thread reads them while the
         * test thread writes them.
         */
        static volatile long bytes;
        static volatile long total;
        static volatile int status;
        static volatile long lastId;
        /** The thread of the last query. */
        static volatile Thread poller;

        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            // Keeps the id the service got, so the test can look up the request and put the id
            // into the completion broadcast.
            lastId = super.enqueue(request);
            return lastId;
        }

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON});
            // A nonzero status set by the test wins. Otherwise the download counts as successful
            // once bytes equals total and as running before that; for example, 36 MiB of 48 MiB
            // with status 0 reports running.
            cursor.addRow(new Object[]{bytes, total, status != 0 ? status : bytes == total ? DownloadManager.STATUS_SUCCESSFUL
                    : DownloadManager.STATUS_RUNNING, 0});
            // Recording the querying thread lets a test wait until polling has begun and later
            // join that thread.
            poller = Thread.currentThread();
            return cursor;
        }
    }

    @Before
    public void setUp() {
        apk = new File(Environment.getExternalStorageDirectory(), "download/game.apk");
        apk.getParentFile().mkdirs();
        // Static shadow state outlives a test, so status and poller are cleared here, while each
        // test sets bytes and total itself.
        ProgressingDownloadManager.status = 0;
        ProgressingDownloadManager.poller = null;
    }

    private void start(String filename) {
        Intent intent = new Intent(app, DownloadService.class).putExtra("filename", filename)
                .putExtra("description", "new version").putExtra("url", "http://127.0.0.1/game.apk").putExtra("md5", APK_MD5);
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    private DownloadManager downloads() {
        return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private void assertInstalls() {
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void fileWithTheRightMd5IsInstalledAtOnce() throws Exception {
        Files.write(apk.toPath(), "apk".getBytes());
        start("game.apk");
        assertInstalls();
        // Zero requests shows the install came from the existing file and not from a download.
        assertEquals(0, ((ShadowDownloadManager) shadowOf(downloads())).getRequestCount());
    }

    @Test
    public void otherFileIsDownloadedWithProgressAndInstalledWhenDone() throws Exception {
        Files.write(apk.toPath(), "old".getBytes());
        // 36 MiB of 48 MiB is 75 percent, the value the loop below waits for.
        ProgressingDownloadManager.bytes = 36L << 20;
        ProgressingDownloadManager.total = 48L << 20;
        start("game.apk");
        assertFalse(apk.exists());
        DownloadManager.Request request = ((ShadowDownloadManager) shadowOf(downloads())).getRequest(ProgressingDownloadManager.lastId);
        assertEquals("game.apk", shadowOf(request).getTitle());
        assertEquals(Uri.parse("http://127.0.0.1/game.apk"), shadowOf(request).getUri());
        // The percentage is updated asynchronously, so the loop waits up to about 5 s for the
        // poller to publish 75.
        for (int i = 0; i < 500 && AppActivity.getDownloadPercentage() != 75; i++) {
            Thread.sleep(10);
        }
        assertEquals(75, AppActivity.getDownloadPercentage());
        // There is no install yet, because bytes are still below the total and the status reads as
        // running.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Making bytes equal to total makes the shadow report success before the completion
        // broadcast is handled.
        ProgressingDownloadManager.bytes = ProgressingDownloadManager.total;
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID,
                ProgressingDownloadManager.lastId));
        shadowOf(Looper.getMainLooper()).idle();
        assertInstalls();
    }

    @Test
    public void progressWaitsForASizeAndPollingEndsWhenTheDownloadFails() throws Exception {
        ProgressingDownloadManager.bytes = 0;
        // A zero total with pending status gives no percentage to compute, and polling is expected
        // to carry on until a size arrives.
        ProgressingDownloadManager.total = 0;
        ProgressingDownloadManager.status = DownloadManager.STATUS_PENDING;
        start("game.apk");
        for (int i = 0; i < 500 && ProgressingDownloadManager.poller == null; i++) {
            Thread.sleep(10);
        }
        Thread polling = ProgressingDownloadManager.poller;
        ProgressingDownloadManager.total = 48L << 20;
        // 12 MiB of 48 MiB gives 25 percent.
        ProgressingDownloadManager.bytes = 12L << 20;
        ProgressingDownloadManager.status = DownloadManager.STATUS_RUNNING;
        for (int i = 0; i < 500 && AppActivity.getDownloadPercentage() != 25; i++) {
            Thread.sleep(10);
        }
        assertEquals(25, AppActivity.getDownloadPercentage());

        // A failed status must end the polling thread, which is checked by joining it for up to 5
        // s.
        ProgressingDownloadManager.status = DownloadManager.STATUS_FAILED;
        polling.join(5000);
        assertFalse(polling.isAlive());
    }

    @Test
    public void noIntentOrAFilenameOutsideTheDownloadFolderIsRefused() {
        // the system restarts a sticky service without an intent
        assertEquals(Service.START_STICKY, Robolectric.setupService(DownloadService.class).onStartCommand(null, 0, 1));
        // A filename with a parent step would leave the download folder, so neither a download nor
        // an install may follow.
        start("../game.apk");
        assertEquals(0, ((ShadowDownloadManager) shadowOf(downloads())).getRequestCount());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
