/*
 * Lets the user pick an avatar from the gallery or take one with the camera, then crops it to a
 * 240x240 JPEG at a fixed path on external storage and can upload it. init must run first, and the
 * host activity must forward its onActivityResult here. mStatus is a polled flag: -1 when a flow
 * starts, then 0 or 1 once the crop finishes or a step fails. Uploads go through UploadHelper,
 * tracked by the handle of the last one.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public class AvatarHelper {
	public static final String TAG = AvatarHelper.class.getSimpleName();
	private static Uri mCaptureUri;
	private static Uri mAvatarUri;
	private static String mAvatarPath;
	// -1 pending, 0 success, 1 error
	private static int mStatus;
	private static Activity mActivity;

	/**
	 * The three request codes 256, 257 and 258 tell the gallery, camera and crop results apart in
	 * onActivityResult.
	 */
	public static final int BASE_REQUEST_CODE = 256;
	private static final int REQUEST_CODE_GETIMAGE_BYSDCARD = BASE_REQUEST_CODE + 0;
	private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = BASE_REQUEST_CODE + 1;
	private static final int REQUEST_CODE_CROP_IMAGE = BASE_REQUEST_CODE + 2;

	public static int getStatus() {
		return mStatus;
	}

	public static String getAvatarPath() {
		return mAvatarPath;
	}

	/**
	 * Stores the activity that starts every request; mAvatarPath names the same file as
	 * mAvatarUri, so the crop output is read back from where the crop activity wrote it.
	 */
	public static void init(Activity activity) {
		mActivity = activity;
		mCaptureUri = Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), "badam_hall_temp.jpg"));
		mAvatarUri = Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), "badam_hall_avatar.jpg"));
		mAvatarPath = Environment.getExternalStorageDirectory().getPath()
				+ "/badam_hall_avatar.jpg";
	}

	public static void getImageFromStorage() {
		mStatus = -1;
		Intent innerIntent = new Intent(Intent.ACTION_PICK, null);
		innerIntent.setDataAndType(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		mActivity.startActivityForResult(innerIntent,
				REQUEST_CODE_GETIMAGE_BYSDCARD);
	}

	/**
	 * The camera writes its full photo to mCaptureUri, which is then handed to the crop step.
	 */
	public static void getImageByCamera() {
		mStatus = -1;
		Intent innerIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		innerIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				mCaptureUri);
		mActivity.startActivityForResult(innerIntent,
				REQUEST_CODE_GETIMAGE_BYCAMERA);
	}

	/**
	 * Gallery or camera success only leads into cropping and leaves status at -1; the crop result
	 * alone sets 0. A gallery result without data, a cancel, or any other request code sets 1.
	 * E.g. camera OK then crop cancelled goes -1, then 1.
	 */
	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == REQUEST_CODE_GETIMAGE_BYSDCARD) {
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedImage = data != null ? data.getData() : null;
				if (selectedImage != null)
					startPhotoZoom(selectedImage);
				else {
					mStatus = 1;
				}
			} else
				mStatus = 1;
		} else if (requestCode == REQUEST_CODE_GETIMAGE_BYCAMERA) {
			if (resultCode == Activity.RESULT_OK)
				startPhotoZoom(mCaptureUri);
			else
				mStatus = 1;
		} else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
			mStatus = resultCode == Activity.RESULT_OK ? 0
					: 1;
		} else
			mStatus = 1;
	}

	/**
	 * Asks for a 1:1 crop scaled to 240x240 and saved as JPEG to mAvatarUri, with return-data off,
	 * so the image never travels back inside the result intent.
	 */
	public static void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 240);
		intent.putExtra("outputY", 240);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mAvatarUri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		mActivity.startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	/**
	 * Handle from the most recent UploadHelper.upload; both getters below pass only this one.
	 */
	static int sLastUpload = 0;

	public static void uploadImage(String url, String cookie) {
		sLastUpload = UploadHelper.upload(mAvatarPath, "image/jpeg", url,
				cookie);
	}

	public static int getUploadStatus() {
		return UploadHelper.getUploadStatus(sLastUpload);
	}

	public static String getUploadResult() {
		return UploadHelper.getUploadResult(sLastUpload);
	}
}
