/*
 * Gives page JavaScript a long toast popup and two static strings, "android" and "1.0", which let
 * the page tell which host it runs in and which bridge version it can call.
 */
package net.eltafen.app.ananshare;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class ConfigObject {
	Context mContxt;
	Activity mActivity;
	String saveDir, uploadUrl;
	/**
	 * These are static, so every instance returns the same shared values.
	 */
	public static String flag="android", version="1.0";
	public ConfigObject(Context c, Activity a, String d, String u) {
		mContxt = c;
		mActivity = a;
		saveDir = d;
		uploadUrl = u;
	}
	@JavascriptInterface
	public void alert(String message) {
		Toast mToast = Toast.makeText(mContxt, message, Toast.LENGTH_LONG);
		mToast.show();
	}
	@JavascriptInterface
	public String getFlag() {
		return flag;
	}
	@JavascriptInterface
	public String getVersion() {
		return version;
	}
}
