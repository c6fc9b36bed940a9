/*
 * Uploads files to an HTTP endpoint as multipart form posts and lets callers poll each outcome by
 * an integer key. Each upload draws a key from a shared counter, and the OkHttp callback later
 * stores an UploadResult under that key in a shared map, which getUploadStatus and getUploadResult
 * read. For images, chooseAndUploadImage keeps the target URL, session key, byte limit and a new
 * key in static fields, then starts a gallery or camera activity. The host activity must pass its
 * results to onActivityResult here, which locates or saves the image, shrinks it if it exceeds the
 * limit and uploads it with those stored fields. init must run first, since it sets the activity,
 * the result map and both temporary file URIs.
 */
package org.cocos2dx.lua;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@SuppressLint({"DefaultLocale", "UseSparseArrays"})
public class UploadHelper {
    public static final String TAG = UploadHelper.class.getSimpleName();

    // Status values returned by getUploadStatus; PENDING is also what any key with no stored
    // result reads as.
    public static final int UPRESULT_PENDING = 0;
    public static final int UPRESULT_SUCCESS = 1;
    public static final int UPRESULT_FAIL = -1;
    // Values for the source argument of chooseAndUploadImage; any other value makes it return -1
    // without starting an activity.
    public static final int IMAGE_BY_CAMERA = 1;
    public static final int IMAGE_FROM_STORAGE = 2;

    // JPEG quality for every re-encode in doUploadImage and doUploadBitmap; saving a gallery pick
    // in onActivityResult uses 100 instead.
    private static final int IMAGE_COMPRESS_QUALITY = 75;

    // Outcome of one upload: status is UPRESULT_SUCCESS or UPRESULT_FAIL, and result is the
    // response body on success or an error message on failure.
    public static class UploadResult {
        public final int status;
        public final String result;

        public UploadResult(int status, String result) {
            this.status = status;
            this.result = result;
        }

        @Override
        public String toString() {
            return String.format("<UploadResult %d:%s>", this.status, this.result);
        }
    }

    static Activity sActivity;
    // Upload key to its result; every read and write locks on the map itself, because OkHttp
    // callbacks write it from other threads.
    static Map<Integer, UploadResult> sResultMap;

    static OkHttpClient client = new OkHttpClient();
    // Keys start at 1, so neither PENDING (0) nor the -1 from chooseAndUploadImage can be mistaken
    // for a real key.
    static int sLastUploadKey = 0;

    // State for the single pending image pick; a second chooseAndUploadImage before the first
    // result arrives overwrites the key, URL, session and limit.
    static Uri sCaptureUri;
    static Uri sCompressedImageUri;
    static String sUploadImageUrl;
    static String sUploadImageSessionKey;
    static int sUploadImageKey;
    static int sUploadImageMaxBytes;

    private static final int REQUEST_CODE_GETIMAGE_BYSDCARD = 0x2100;
    private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = 0x2101;

    // Same value as the storage request code; the camera code is one above it.
    public static final int BASE_REQUEST_CODE = 0x2100;

    // Must run before any other call: setUploadResult locks on sResultMap, which is null until
    // here. Calling it again replaces the map and drops earlier results.
    public static void init(Activity activity) {
        sActivity = activity;
        sResultMap = new HashMap<>();

        // This file is both the camera output and the place a gallery pick is re-saved, so the two
        // sources overwrite each other's image.
        sCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                "badam_hall_temp.jpg"));
        sCompressedImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                "badam_hall_temp2.jpg"));
    }


    // Synchronized so concurrent callers never get the same key; the first key returned is 1.
    private static synchronized int genUploadKey() {
        ++sLastUploadKey;
        return sLastUploadKey;
    }

    // Returns as soon as the request is queued, so the key reads as PENDING until the callback
    // stores a result.
    public static int upload(String filepath, String mediaType, String uploadUrl, String sessionKey) {
        int uploadKey = genUploadKey();
        upload(filepath, mediaType, uploadUrl, sessionKey, uploadKey);
        return uploadKey;
    }

    // Maps the boolean to a status and stores it, replacing any earlier result for the same key;
    // the record is returned so callers can log it.
    private static UploadResult setUploadResult(int key, boolean success, String result) {
        int status = UPRESULT_FAIL;
        if (success) {
            status = UPRESULT_SUCCESS;
        }
        UploadResult r = new UploadResult(status, result);
        synchronized (sResultMap) {
            sResultMap.put(key, r);
        }
        return r;
    }

    // Posts a form with field "s" holding the session key and field "img" holding the file's bytes
    // under its own file name and the given media type.
    public static synchronized void upload(String filepath, String mediaType, String uploadUrl,
                                           String sessionKey, final int uploadKey) {

        File imgFile = new File(filepath);
        RequestBody fileBody = RequestBody.create(MediaType.parse(mediaType), imgFile);
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("s", sessionKey)
                .addFormDataPart("img", imgFile.getName(), fileBody)
                .build();

        Request req = new Request.Builder()
                .url(uploadUrl)
                .post(body)
                .build();

        // enqueue runs the call on OkHttp's threads, so this method returns before either callback
        // has stored a result.
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "upload head image fail: " + e.getMessage(), e);
                synchronized (sResultMap) {
                    setUploadResult(uploadKey, false, e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                UploadResult result = null;
                // Only HTTP 200 counts as success, and then the response body is the result text;
                // any other status, or a body that can't be read, is a failure carrying its message.
                try {
                    if (response.code() == 200) {
                        String imgUrl = response.body().string();
                        result = setUploadResult(uploadKey, true, imgUrl);
                    } else {
                        result = setUploadResult(uploadKey, false, response.message());
                    }
                } catch (IOException e) {
                    result = setUploadResult(uploadKey, false, e.getMessage());
                } finally {
                    // Runs on every path, so the response is released even when reading the body
                    // throws.
                    response.close();
                }
                if (result != null)
                    Log.i(TAG, String.format("upload avatar status %d result %s", result.status, result.result));
            }
        });
        Log.d(TAG, String.format("Starting upload task %d", uploadKey));
    }

    public static int getUploadStatus(int uploadKey) {
        synchronized (sResultMap) {
            UploadResult r = sResultMap.get(uploadKey);
            Log.d(TAG, String.format("getUploadStatus key %d result %s", uploadKey, (r == null ? "null" : r.toString())));
            // A key with no stored result reads as UPRESULT_PENDING, so an unknown key and an
            // upload still in flight look alike.
            return r == null ? UPRESULT_PENDING : r.status;
        }
    }

    // Gives "" for an unknown or still-pending key, so check getUploadStatus first to tell those
    // apart from a finished upload.
    public static String getUploadResult(int uploadKey) {
        synchronized (sResultMap) {
            UploadResult r = sResultMap.get(uploadKey);
            Log.d(TAG, String.format("getUploadResult key %d result %s", uploadKey, (r == null ? "null" : r.toString())));
            return r == null ? "" : r.result;
        }
    }

    // The shared fields are set only after the source is accepted, so an invalid source leaves an
    // earlier pending pick untouched and uses up no key.
    public static int chooseAndUploadImage(int source, String uploadUrl, String sessionKey, int maxBytes) {
        int requestCode = 0;
        Intent intent;
        if (source == IMAGE_FROM_STORAGE) {
            intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            requestCode = REQUEST_CODE_GETIMAGE_BYSDCARD;
        } else if (source == IMAGE_BY_CAMERA) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the full image to sCaptureUri, which is why the camera branch in
            // onActivityResult reads that path and ignores the returned intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, sCaptureUri);
            requestCode = REQUEST_CODE_GETIMAGE_BYCAMERA;
        } else {
            Log.e(TAG, "invalid source " + source);
            return -1;
        }

        sUploadImageUrl = uploadUrl;
        sUploadImageSessionKey = sessionKey;
        sUploadImageKey = genUploadKey();
        sUploadImageMaxBytes = maxBytes;
        sActivity.startActivityForResult(intent, requestCode);
        return sUploadImageKey;
    }

    // Request codes other than the two image codes are ignored, so the host can pass all its
    // results here.
    public static void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE_GETIMAGE_BYSDCARD) {
            if (resultCode == Activity.RESULT_OK) {
                Uri selectedImageUri = data == null ? null : data.getData();
                if (selectedImageUri != null) {
                    Log.d(TAG, "selectedImage: " + selectedImageUri.toString());
                    Bitmap selectedImage = null;
                    try {
                        // The pick arrives only as a content URI while upload needs a file path,
                        // so the image is decoded and written to the capture file.
                        selectedImage =
                                MediaStore.Images.Media.getBitmap(sActivity.getContentResolver(), selectedImageUri);
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "img not found", e);
                        setUploadResult(sUploadImageKey, false, e.getMessage());
                        return;
                    } catch (IOException e) {
                        Log.e(TAG, "load image fail", e);
                        setUploadResult(sUploadImageKey, false, e.getMessage());
                        return;
                    }

                    // save the selected image as a full quality JPEG before uploading
                    File tmpImageFile = new File(sCaptureUri.getPath());
                    FileOutputStream fos = null;
                    String path = null;
                    try {
                        tmpImageFile.createNewFile();
                        fos = new FileOutputStream(tmpImageFile, false);
                        selectedImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    } catch (Exception e) {
                        Log.e(TAG, "save selected image fail", e);
                        setUploadResult(sUploadImageKey, false, e.getMessage());
                        return;
                    } finally {
                        try {
                            if (fos != null)
                                fos.close();
                        } catch (IOException ignore) {
                            Log.e(TAG, "close file output stream fail", ignore);
                        }
                    }
                    path = tmpImageFile.getPath();
                    if (path == null) {
                        setUploadResult(sUploadImageKey, false, "no image path");
                        return;
                    }
                    doUploadImage(path, "image/jpeg");
                } else {
                    setUploadResult(sUploadImageKey, false, "no image uri");
                }
            } else {
                // A cancelled or failed pick still records a failure with an empty message, so the
                // caller's poll stops reading PENDING.
                setUploadResult(sUploadImageKey, false, "");
            }
        } else if (requestCode == REQUEST_CODE_GETIMAGE_BYCAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                doUploadImage(sCaptureUri.getPath(), "image/jpeg");
            } else {
                setUploadResult(sUploadImageKey, false, "");
            }
        }
    }

    // Checks that the file exists, sends it unchanged when it fits the limit, and otherwise
    // re-encodes and shrinks it before passing it to doUploadBitmap.
    private static void doUploadImage(String path, String mediaType) {
        File imgFile = new File(path);
        if (!imgFile.exists()) {
            Log.e(TAG, "image not exists: " + path);
            setUploadResult(sUploadImageKey, false, "image path invalid");
            return;
        }

        // A limit of zero or less means no limit; a file within the limit keeps its own bytes and
        // the given media type.
        if (sUploadImageMaxBytes <= 0 || imgFile.length() <= sUploadImageMaxBytes) {
            upload(path, mediaType, sUploadImageUrl, sUploadImageSessionKey, sUploadImageKey);
            return;
        }

        // the file is too large: re-encode it until it fits into the byte limit
        Bitmap bmp = BitmapFactory.decodeFile(path);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // First tries quality 75 at full resolution; if that alone fits, the unscaled bitmap goes
        // to doUploadBitmap.
        bmp.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, output);
        if (output.size() > sUploadImageMaxBytes) {
            // reduce resolution
            float zoom = (float) Math.sqrt(sUploadImageMaxBytes / (float) output.size());
            Matrix matrix = new Matrix();
            matrix.setScale(zoom, zoom);
            Bitmap resultBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

            // keep shrinking until the encoded size fits
            output.reset();
            resultBitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, output);
            // Each pass scales width and height by 0.9, about 81% of the pixels; for example
            // 1000x800 becomes 900x720.
            while (output.size() > sUploadImageMaxBytes) {
                matrix.setScale(0.9f, 0.9f);
                resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), matrix, true);
                output.reset();
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, output);
            }
            // doUploadBitmap encodes the bitmap again at the same quality that this loop measured.
            doUploadBitmap(resultBitmap);
        } else {
            doUploadBitmap(bmp);
        }
    }

    // Writes to the second temp file, so the capture file holding the source image is not
    // overwritten, then uploads under the pending pick's key; a failure to create or open the file
    // records a failed result instead.
    private static void doUploadBitmap(Bitmap bmp) {
        File compressedImgFile = new File(sCompressedImageUri.getPath());
        try {
            compressedImgFile.createNewFile();
        } catch (IOException e) {
            setUploadResult(sUploadImageKey, false, e.getMessage());
            return;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(compressedImgFile, false);
            bmp.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, fos);
        } catch (FileNotFoundException e) {
            setUploadResult(sUploadImageKey, false, e.getMessage());
            return;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "close compressed image file fail", e);
                }
            }
        }
        // Runs only after the finally block has closed the stream, so the file is fully written
        // before upload reads it.
        upload(compressedImgFile.getPath(), "image/jpeg", sUploadImageUrl, sUploadImageSessionKey, sUploadImageKey);
    }
}
