/*
 * JavaScript bridge that records audio to a fixed MP3 file, plays it back and uploads it. start
 * stops any running recorder and records to saveDir/sound.mp3, and stop ends the recording. play
 * and upload both use the outputFile set by start, so start must run first. upload runs UploadUtil
 * on a new thread and reports the reply to uploadCallback_Record on the UI thread.
 */
package net.eltafen.app.kid17_test;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.czt.mp3recorder.MP3Recorder;
import net.eltafen.app.ananshare.MainActivity;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordObject {

    Context mContxt;
    String saveDir;
    String uploadUrl;
    /**
     * Assigned only in start; before the first start it is null, which play and upload then pass
     * on.
     */
    String outputFile;
    String upload_res;

    public RecordObject(Context contxt, String saveDir, String uploadUrl) {
        mContxt = contxt;
        this.saveDir = saveDir;
        this.uploadUrl = uploadUrl;
    }

    @JavascriptInterface
    public void alert(String msg) {
        Toast.makeText(mContxt, msg, Toast.LENGTH_LONG).show();
    }

    public String getStringDate() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateString = formatter.format(currentTime);
        return dateString;
    }

    /**
     * The current recorder, replaced on each start after the previous one is stopped.
     */
    MP3Recorder mRecorder;

    @JavascriptInterface
    public String start() {
        String result;

        try {
            // A fixed name, so each new recording overwrites the previous file.
            String filename = "sound.mp3";

            outputFile = saveDir + "/" + filename;
            // Stopping first ends any recorder still writing to the same file before a new one
            // opens it.
            stop();

            mRecorder = new MP3Recorder(new File(outputFile));
            //开始录制
            mRecorder.start();
            // Script gets the file path on success or "Exception:" plus the message, so it must
            // check for that prefix.
            result = outputFile;
        } catch (IOException e) {
            result = "Exception:" + e.getMessage();
        }

        return result;
    }

    @JavascriptInterface
    public void stop() {
        //停止录制
        if (mRecorder != null)
            mRecorder.stop();

    }

    /**
     * Each call creates a new player. Exceptions from setDataSource or prepare are thrown out of
     * this method rather than reported to the page.
     */
    @JavascriptInterface
    public void play() throws IllegalArgumentException,
            SecurityException, IllegalStateException, IOException {
        MediaPlayer mPlayer = new MediaPlayer();
        mPlayer.setDataSource(outputFile);
        //准备播放
        mPlayer.prepare();
        // Releasing the player in the completion listener frees it once playback ends.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        //开始播放
        mPlayer.start();
    }

    @JavascriptInterface
    public void upload(final String utype, final String uid, final String upwd) {
        Log.e("upload", "trigger upload ");

        // Cleared so getResult returns "" until this upload's reply arrives.
        upload_res = "";

        // Uploads whatever file the latest start targeted.
        final File file = new File(outputFile);
        if(file!=null){
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        UploadUtil UploadUtil1 = new UploadUtil();
                        UploadUtil1.setCallBack(new MyCallBack() {
                            @Override
                            public void execute(String p) {
                                Log.e("callback", p);
                                upload_res = p;
                                //WebView 必须在主线程中调用
                                MainActivity.webView1.post(new Runnable(){
                                    public void run() {
                                        // JSONObject.quote makes the reply a quoted, escaped
                                        // JavaScript string literal.
                                        MainActivity.webView1.loadUrl("javascript:uploadCallback_Record(" + JSONObject.quote(p) + ")");
                                    }
                                });
                            }
                        });
                        // Each query value is URL-encoded as UTF-8 before being joined onto
                        // uploadUrl.
                        UploadUtil1.uploadFile(file, uploadUrl+"?utype="+URLEncoder.encode(utype, "utf-8")+"&uid="+URLEncoder.encode(uid, "utf-8")+"&upwd="+URLEncoder.encode(upwd, "utf-8"));
                    }catch(Exception e){
                    }
                }
            });
            thread.start();
        }
    }

}
