/*
 * Connects page JavaScript to photo selection, camera capture and multipart upload. pickPhoto and
 * takePhoto start activities whose results MainActivity receives and stores: picked paths go to
 * AppData's locpics, and the capture path goes to the static outputFile. upload accepts only a
 * path found in one of those two places. It then sends the file on a new thread through UploadUtil
 * and reports the server reply to uploadCallback_Photo in the page. upload_bulk runs upload once
 * for each stored picked path.
 */
package net.eltafen.app.ananshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

public class PhotoObject {
	Context mContxt;
	Activity mActivity;
	String saveDir, uploadUrl, upload_res;
	/**
	 * This is static so MainActivity can read the path after the camera returns. Every takePhoto
	 * call overwrites it, and it stays null until the first call.
	 */
	public static String outputFile;
	public PhotoObject(Context c, Activity a, String d, String u) {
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
	
	public String getStringDate() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateString = formatter.format(currentTime);
        return dateString;
    }
	
	/**
	 * Request code 1 must match the branch in MainActivity.onActivityResult that reads
	 * "select_result".
	 */
	@JavascriptInterface
	public void pickPhoto() { // using the default values
		Intent intent = new Intent(mContxt, MultiImageSelectorActivity.class);
		// whether show camera
		intent.putExtra("show_camera", false);
		// max select image amount
		intent.putExtra("max_select_count", 9);
		// select mode: 1 for multiple, 0 for single
		intent.putExtra("select_count_mode", 1);
		// start the Activity
		mActivity.startActivityForResult(intent, 1);
	}
	
	@JavascriptInterface
	public void pickPhoto(boolean is_single) { // using the default values
		Intent intent = new Intent(mContxt, MultiImageSelectorActivity.class);
		// whether show camera
		intent.putExtra("show_camera", false);
		// max select image amount
		intent.putExtra("max_select_count", 1);
		// select mode: 1 for multiple, 0 for single
		intent.putExtra("select_count_mode", 0);
		// start the Activity
		mActivity.startActivityForResult(intent, 1);
	}
	
	@JavascriptInterface
	public void takePhoto() { // using the default values
		// The file is named with the time plus a random number from 1 to 9999. For example, n=42
		// gives "<time>_42.jpg", so two shots in the same second rarely collide.
		int n = (new Random()).nextInt(9999) + 1;
		String filename = getStringDate() + "_" + String.valueOf(n) + ".jpg";

		// The path is stored before the camera starts, so both MainActivity and a later upload("")
		// find the file the camera writes to.
		outputFile = saveDir + "/" + filename;
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("orientation", 0); // 摄像时的方向（横竖），0代表横向，1代表纵向
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outputFile)));
		
		mActivity.startActivityForResult(intent, 2);
	}
	
	/**
	 * Returns the reply from whichever upload callback ran last, or "" while an upload is pending.
	 * With several concurrent uploads it holds only one of their replies.
	 */
	@JavascriptInterface
	public String getResult() {
		return upload_res;
	}
	
	@JavascriptInterface
	public void upload(String file1, String flag, String utype, String uid, String upwd) {
		final String fflag = flag;
		
		Log.e("upload", "trigger upload: " + file1);
		// Cleared before the thread starts, so getResult returns "" until this upload's callback
		// stores the reply.
		upload_res = "";
		
		// An empty path means the last camera shot.
		if(file1.equals("")) file1 = outputFile;

		// Only paths from the last pick or the last capture are sent. Any other path is logged and
		// dropped, and no page callback runs.
		if (!isSelectedFile(file1)) {
			Log.e("upload", "not a selected or captured photo: " + file1);
			return;
		}

		final File file = new File(file1);
		if (file != null) {
			new Thread(new Runnable() { // try to touch different local function or variable from inner class,
										// must have them declared as final
				public void run() {
					try {
						
						UploadUtil UploadUtil1 = new UploadUtil();

						// The callback runs on the upload thread, so the page call is posted to
						// the WebView's thread. The flag is passed back because each upload has
						// its own thread and replies can arrive in any order.
						UploadUtil1.setCallBack(new MyCallBack() {
							public void execute(final String p) {
								Log.e("callback", fflag + " - " + p);
								upload_res = p;
								MainActivity.webView1.post(new Runnable() {
									@Override
									public void run() {
										MainActivity.webView1.loadUrl("javascript:uploadCallback_Photo(" + JSONObject.quote(p) + ", " + JSONObject.quote(fflag) + ")");
									}
								});
							}
						});
						
						// utype, uid and upwd are URL-encoded as UTF-8 and sent as query
						// parameters, while the file goes in the multipart body. For example, a
						// uid of "a b" is sent as "a+b".
						UploadUtil1.uploadFile(file, uploadUrl + "?utype=" + URLEncoder.encode(utype, "utf-8") + "&uid=" + URLEncoder.encode(uid, "utf-8") + "&upwd=" + URLEncoder.encode(upwd, "utf-8"));
					} catch (Exception e) {

					}
				}
			}).start();
		}
	}
	
	/**
	 * Accepts a path only if it equals the last capture path or one of the "||"-separated picked
	 * paths. A null or empty path is rejected, and empty pieces from the split never match. The
	 * application context is cast to AppData to read the list.
	 */
	private boolean isSelectedFile(String path) {
		if (path == null || path.equals("")) return false;
		if (path.equals(outputFile)) return true;
		String locpics = ((AppData) mContxt).getLocpics();
		if (locpics == null) return false;
		// The pipes are escaped because split takes a regular expression and | means alternation
		// there. For example, "a.jpg||b.jpg" yields [a.jpg, b.jpg].
		for (String p : locpics.split("\\|\\|")) {
			if (p.length() > 0 && p.equals(path)) return true;
		}
		return false;
	}
	
	@JavascriptInterface
	public void upload_bulk(String utype, String uid, String upwd) {
		
		Log.e("upload", "trigger upload bulk !");
		upload_res = "";
		
		AppData app = (AppData) mContxt;
        String locpics = app.getLocpics();
        
        // Each stored path becomes its own upload on its own thread, with its position as the
        // flag. For example, "a.jpg||b.jpg" uploads a.jpg with flag "0" and b.jpg with flag "1".
        String[] files_arr = locpics.split("\\|\\|");
        int i=0;
        for (String file1 : files_arr) {
        	if(file1!="") {
        		upload(file1, String.valueOf(i), utype, uid, upwd);
        		i++;
        	}
        }
	}
}
