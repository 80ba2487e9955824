/*
 * Lets page JavaScript record an MP3, play it back and upload it. start stops any running recorder
 * and begins a new one writing sound.mp3 in the save directory, so each recording overwrites the
 * previous one. stop ends the recording, and play reads the same file. upload sends it on a
 * background thread through UploadUtil and passes the reply to uploadCallback_Record in the page.
 * The path is held in outputFile, which only start sets, so play and upload expect start to have
 * run first.
 */
package net.eltafen.app.ananshare;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.czt.mp3recorder.MP3Recorder;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordObject {
	Context mContxt;
	MP3Recorder mRecorder;
	String saveDir, uploadUrl;
	String outputFile;
	String upload_res;
	
	public RecordObject(Context c, String d, String u) {
		mContxt = c;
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
	
	@JavascriptInterface
	public String start() {
		try {
			String audioName = "sound.mp3";
			outputFile = saveDir + "/" + audioName;			
			// Stopping the previous recorder first keeps two recorders from writing the same fixed
			// file at once.
			stop();
	          
			mRecorder = new MP3Recorder(new File(outputFile));
	        mRecorder.start();
	        
	        // Returns the path on success, or "Exception:" plus the message when the recorder
	        // cannot start, so the page has to check for that prefix.
	        return outputFile;
	     } catch (IOException e) {
	    	 return "Exception:" + e.getMessage();
	     }
	}
	@JavascriptInterface
	public void stop() {
		// Does nothing before the first start. The old recorder object stays in the field, and
		// start creates a new one each time.
		if (mRecorder != null) mRecorder.stop();
	}
	
	@JavascriptInterface
    public void play() throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
		// Each call creates a new player, which its completion listener releases when playback
		// ends. prepare is synchronous and reads the file on the calling thread.
		final MediaPlayer m = new MediaPlayer();
		m.setDataSource(outputFile);
		m.prepare();
		m.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		m.start();
	}
	
	@JavascriptInterface
	public void upload(String utype, String uid, String upwd) {
		
		Log.e("upload", "trigger upload ");
		// Cleared before the thread starts; the upload callback later sets it to the reply.
		upload_res = "";

		final File file = new File(outputFile);
		if (file != null) {
			new Thread(new Runnable() { // try to touch different local function or variable from inner class,
										// must have them declared as final
				public void run() {
					try {
						
						UploadUtil UploadUtil1 = new UploadUtil();

						// The callback fires on the upload thread, so the page call is posted to
						// the WebView. The reply is quoted as a JavaScript string.
						UploadUtil1.setCallBack(new MyCallBack() {
							public void execute(final String p) {
								Log.e("callback", p);
								upload_res = p;
								MainActivity.webView1.post(new Runnable() {
									@Override
									public void run() {
										MainActivity.webView1.loadUrl("javascript:uploadCallback_Record(" + JSONObject.quote(p) + ")");
									}
								});
							}
						});
						
						// Uses the same query form as photo uploads, with each value URL-encoded
						// as UTF-8.
						UploadUtil1.uploadFile(file, uploadUrl + "?utype=" + URLEncoder.encode(utype, "utf-8") + "&uid=" + URLEncoder.encode(uid, "utf-8") + "&upwd=" + URLEncoder.encode(upwd, "utf-8"));
					} catch (Exception e) {

					}
				}
			}).start();
		}
	}
	
}
