/*
 * Downloads APK files through the system DownloadManager and opens the package installer when each
 * finishes. onStartCommand takes filename, description, url and optional md5 extras: an existing
 * file whose md5 matches is installed at once, otherwise it is deleted and a new download is
 * queued. mDownloadMap ties each download id to its filename and is shared by onStartCommand, the
 * completion receiver and installTask; the service stops itself when the map empties. A thread per
 * download polls progress every 1.5 s and passes a percentage to AppActivity.
 */
package org.cocos2dx.lua;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class DownloadService extends Service {
	public static final String TAG = DownloadService.class.getSimpleName();
	/**
	 * Digit table that turns each digest byte into two lowercase hex characters.
	 */
	private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();
	private DownloadManager dm;
	private BroadcastReceiver mReceiver;
	/**
	 * Pending downloads by DownloadManager id; an entry is added after enqueue and removed once
	 * its install is started.
	 */
	private Map<Long, String> mDownloadMap;
	private static final String MIMETYPE = "application/vnd.android.package-archive";

	@SuppressLint("UseSparseArrays")
	@Override
	public void onCreate() {
		super.onCreate();
		mDownloadMap = new HashMap<Long, String>();
		dm = (DownloadManager) getApplicationContext().getSystemService(
				DOWNLOAD_SERVICE);
		logDebug("service onCreate");
	}

	/**
	 * Builds external storage root + /download/ + name, e.g. app.apk gives
	 * <root>/download/app.apk; an empty name yields the directory plus a trailing slash, which
	 * isInDownloadDir uses as its base.
	 */
	private String getFilePath(String filename) {
		return Environment.getExternalStorageDirectory() + "/download/"
				+ filename;
	}

	@SuppressLint("NewApi")
	private Long startDownload(String filename, String desc, String url) {
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(url));
		request.setTitle(filename);
		request.setDescription(desc);
		request.setDestinationInExternalPublicDir(
				Environment.DIRECTORY_DOWNLOADS, filename);
		request.setMimeType(MIMETYPE);
		// Media scanning and the completed-download notification setting need API 11, hence the
		// version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}
		
		logDebug("download task enqueued: filename %s desc %s url %s", filename, desc, url);

		// The returned id identifies this download both in queries and in the completion
		// broadcast.
		final Long downloadId = dm.enqueue(request);

		// polls the download progress and reports it to the activity, until the download has all
		// its bytes, has ended or is gone
		new Thread() {
			@Override
			public void run() {
				while(true) { 
					DownloadManager.Query q = new DownloadManager.Query();
					q.setFilterById(downloadId);
					Cursor cursor = dm.query(q);
					boolean done = true;

					if (cursor != null && cursor.moveToFirst()) {
						int downloaded = cursor
								.getInt(cursor
										.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						int total = cursor
								.getInt(cursor
										.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
						int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
						// While the size is still unknown total is zero or negative, so no
						// percentage is sent; the multiply is in long, so e.g. 1,500,000,000 of
						// 2,000,000,000 bytes gives 75 without overflow.
						if (total > 0)
							AppActivity.setDownloadPercentage((int) (downloaded * 100L / total));
						// Pending, running and paused states leave done false, so the loop sleeps
						// and queries again.
						done = (total > 0 && downloaded >= total) || status == DownloadManager.STATUS_SUCCESSFUL
								|| status == DownloadManager.STATUS_FAILED;
					}
					if (cursor!=null) cursor.close();
					if (done)
						break;

					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
		return downloadId;
	}

	/**
	 * Streams the file through MD5 in 64 KB blocks and returns 32 lowercase hex characters; any
	 * open or read failure gives an empty string, which matches no real digest.
	 */
	private String getFileMd5(File file) {
		FileInputStream fis = null;
		try {
			try {
				fis = new FileInputStream(file);
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}

			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[1024 * 64];

			int len;

			do {
				len = fis.read(buf);
				if (len > 0) {
					md5.update(buf, 0, len);
				}
			} while (len != -1);

			byte[] bytes = md5.digest();

			StringBuilder hex = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				// High nibble first, then low, so e.g. byte 0x3A becomes "3a"; the mask keeps a
				// negative byte from indexing outside the table.
				hex.append(HEX_CHARS[(b & 0xF0) >>> 4]).append(
						HEX_CHARS[b & 0x0F]);
			}

			return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because a Service has no task of its own to start an
	 * activity in.
	 */
	private void installApk(String filename) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String path = getFilePath(filename);
		intent.setDataAndType(Uri.fromFile(new File(path)), MIMETYPE);
		startActivity(intent);
	}

	/**
	 * Stopping the service when the map empties also unregisters the receiver, through onDestroy.
	 */
	private void installTask(Long downloadId) {
		String filename = mDownloadMap.get(downloadId);
		installApk(filename);
		mDownloadMap.remove(downloadId);
		if (mDownloadMap.size() < 1)
			stopSelf();
	}

	@SuppressLint("NewApi")
	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		logDebug("onStartCommand");
		// a sticky service that the system restarts gets no intent, and so nothing to download
		if (intent == null)
			return START_STICKY;
		String filename = intent.getExtras().getString("filename");
		String desc = intent.getExtras().getString("description");
		String url = intent.getExtras().getString("url");
		String md5 = intent.getExtras().getString("md5", "");
		logDebug("receiver download task: filename %s desc %s url %s md5 %s", filename, desc, url, md5);
		// Rejects names that resolve outside the download directory, such as ones containing ../.
		if (!isInDownloadDir(filename)) {
			logDebug("filename %s outside download dir", filename);
			return START_STICKY;
		}
		File file = new File(getFilePath(filename));
		if (file.exists()) {
			// The md5 check runs only when the extra is given; on a mismatch, or with no md5 at
			// all, the old file is deleted so the new download can take its name.
			if (!("".equalsIgnoreCase(md5))) {
				String fmd5 = getFileMd5(file);
				logDebug("file %s path %s exists md5 %s", filename, file.getAbsolutePath(), fmd5);
				if (fmd5.equalsIgnoreCase(md5)) {
					installApk(filename);
					return START_STICKY;
				}
			}
			file.delete();
		} else {
			logDebug("file %s path %s not exists", filename, file.getAbsolutePath());
		}
		// One receiver is registered on first use and serves every download; it ignores completion
		// ids that are not in mDownloadMap.
		if (mReceiver == null) {
			mReceiver = new BroadcastReceiver() {
				@Override
				public synchronized void onReceive(Context context,
						Intent intent) {
					final Long downloadId = intent.getLongExtra(
							DownloadManager.EXTRA_DOWNLOAD_ID, -1);

					if (!mDownloadMap.containsKey(downloadId)) {
						logDebug("downloadid %d not in map",
								downloadId);
						return;
					}

					Cursor c = dm.query(new DownloadManager.Query()
							.setFilterById(downloadId));

					// On success it installs at once; any other status is logged and installTask
					// still runs after a 1.5 s wait on a new thread, so the map entry is cleared
					// either way.
					if (c.moveToFirst()) {
						int status = c.getInt(c
								.getColumnIndex(DownloadManager.COLUMN_STATUS));
						if (status == DownloadManager.STATUS_SUCCESSFUL) {
							installTask(downloadId);
						} else {
							int reason = c
									.getInt(c
											.getColumnIndex(DownloadManager.COLUMN_REASON));
							Log.d(TAG, "Download not correct, status [" + status
									+ "] reason [" + reason + "]");
							new Thread() {
								@Override
								public void run() {
									try {
										Thread.sleep(1500);
									} catch (InterruptedException ex) {
									}
									installTask(downloadId);
								}
							}.start();
						}
					}
					c.close();
				}
			};
			registerReceiver(mReceiver, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			logDebug("receiver registed");
		}

		// The id enters the map only after enqueue returns; the receiver looks it up when the
		// download completes.
		Long downloadId = startDownload(filename, desc, url);
		mDownloadMap.put(downloadId, filename);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		logDebug("service onBind");
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		logDebug("service onDestroy");
		// mReceiver is set only when it is registered, so the null check skips unregistering if no
		// download ever started.
		if (mReceiver != null)
			unregisterReceiver(mReceiver);
	}
	
	/**
	 * Compares canonical paths so .. segments and links are resolved, e.g. ../x.apk lands beside
	 * the download directory and fails the prefix test. Appending the separator keeps a sibling
	 * such as download2 from matching. A null or empty name, or an IO error, gives false.
	 */
	private boolean isInDownloadDir(String filename) {
		if (filename == null || filename.length() == 0)
			return false;
		try {
			String base = new File(getFilePath("")).getCanonicalPath();
			String target = new File(getFilePath(filename)).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * fmt is a format string, so every % specifier needs a matching argument in moreArgs.
	 */
	private void logDebug(String fmt, Object... moreArgs) {
		Log.d(TAG, String.format("[GMTEST]" + fmt, moreArgs));
	}
}
