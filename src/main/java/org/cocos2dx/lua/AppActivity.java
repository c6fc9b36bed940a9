package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorrelix.pay.sdk.publish.inner.LocaleText;
import com.lorrelix.pay.sdk.publish.inner.PaySdk;

import java.util.Map;

/**
 * The launcher activity. The game engine that runs in it calls the static methods below.
 */
public class AppActivity extends Activity {
	private static volatile int sDownloadPercentage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AvatarHelper.init(this);
		UploadHelper.init(this);
		PaySdk.initGlobal(getApplication());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// AvatarHelper asks with three codes from its base (pick, camera, crop), UploadHelper with
		// two (pick, camera)
		if (requestCode >= AvatarHelper.BASE_REQUEST_CODE && requestCode < AvatarHelper.BASE_REQUEST_CODE + 3) {
			AvatarHelper.onActivityResult(requestCode, resultCode, data);
		} else if (requestCode >= UploadHelper.BASE_REQUEST_CODE && requestCode < UploadHelper.BASE_REQUEST_CODE + 2) {
			UploadHelper.onActivityResult(requestCode, resultCode, data);
		} else {
			PaySdk.dispatchActivityResult(requestCode, resultCode, data);
		}
	}

	public static void setDownloadPercentage(int percentage) {
		sDownloadPercentage = percentage;
	}

	public static int getDownloadPercentage() {
		return sDownloadPercentage;
	}

	/**
	 * Sets the language of the pay texts: "cn", "wy" or "hy"; another code changes nothing.
	 */
	public static void setPayLanguage(String lang) {
		if (Pay2SdkLangs.hasLang(lang)) {
			for (Map.Entry<String, String> item : Pay2SdkLangs.getItems(lang)) {
				LocaleText.put(item.getKey(), item.getValue());
			}
		}
	}
}
