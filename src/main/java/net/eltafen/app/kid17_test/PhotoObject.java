/*
 * JavaScript bridge for choosing, taking and uploading photos from a WebView page. pickPhoto opens
 * a multi-image selector with request code 1, and takePhoto opens the camera with request code 2,
 * writing to a timestamped file in saveDir; both results go to the hosting activity's
 * onActivityResult. upload sends one file on a background thread through UploadUtil, stores the
 * reply in upload_res and passes it to page script via uploadCallback_Photo on the UI thread. The
 * static outputFile links takePhoto to a later upload called with an empty path.
 */
package net.eltafen.app.kid17_test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import net.eltafen.app.ananshare.MainActivity;

public class PhotoObject {

    Context mContxt;
    Activity mActivity;
    String saveDir;
    String uploadUrl;
    /**
     * Static, so the last camera target path is shared by every instance and is what upload uses
     * when given an empty path.
     */
    public static String outputFile;
    /**
     * Last upload reply; it is cleared when each upload starts and written from worker threads, so
     * getResult returns "" while a request is pending.
     */
    String upload_res;

    public PhotoObject(Context contxt, Activity mActivity, String saveDir, String uploadUrl) {
        mContxt = contxt;
        this.mActivity = mActivity;
        this.saveDir = saveDir;
        this.uploadUrl = uploadUrl;
    }

    @JavascriptInterface
    public void alert(String msg) {
        Toast.makeText(mContxt, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Fourteen digits, year through second, used as the start of camera file names.
     */
    public String getStringDate() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateString = formatter.format(currentTime);
        return dateString;
    }

    @JavascriptInterface
    public void pickPhoto() {
        Intent intent = new Intent(mContxt, MultiImageSelectorActivity.class);
        // 是否显示调用相机拍照
        intent.putExtra("show_camera", false);
        // 最大图片选择数量
        intent.putExtra("max_select_count", 9);
        // 设置模式 (0 单选 / 1 多选)
        intent.putExtra("select_count_mode", 1);
        mActivity.startActivityForResult(intent, 1);
    }

    /**
     * This overload sets single-select mode with a limit of one image, whatever value is passed.
     */
    @JavascriptInterface
    public void pickPhoto(boolean is_single) {
        Intent intent = new Intent(mContxt, MultiImageSelectorActivity.class);
        // 是否显示调用相机拍照
        intent.putExtra("show_camera", false);
        // 最大图片选择数量
        intent.putExtra("max_select_count", 1);
        // 设置模式 (0 单选 / 1 多选)
        intent.putExtra("select_count_mode", 0);
        mActivity.startActivityForResult(intent, 1);
    }


    @JavascriptInterface
    public void takePhoto() {
        // nextInt(9999)+1 gives 1 to 9999, so two photos taken in the same second get different
        // names unless the numbers coincide, e.g. <timestamp>_42.jpg.
        int randomNum = new Random().nextInt(9999) + 1;
        String filename=getStringDate()+"_"+String.valueOf(randomNum)+".jpg";

        outputFile = saveDir + "/" + filename;

        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra("orientation", 0);
        // The output extra asks the camera app to write the full image to outputFile.
        intent.putExtra("output", Uri.fromFile(new File(outputFile)));

        // Request code 2 separates camera results from picker results, which use code 1.
        mActivity.startActivityForResult(intent, 2);
    }

    @JavascriptInterface
    public String getResult() {
        return upload_res;
    }

    @JavascriptInterface
    public void upload(String file1, final String flag, final String utype, final String uid, final String upwd){
        Log.e("upload", "trigger upload: "+file1);

        // Cleared before the worker starts, so script polling getResult sees "" until the reply
        // arrives.
        upload_res = "";

        //如果没有指定 则皆为拍照图片
        if (file1.equals(""))
            file1 = outputFile;
        // An empty path falls back to the last camera target; if no photo has been taken,
        // outputFile is null and nothing is uploaded.
        if (file1 == null)
            return;
        final File file = new File(file1);
        if(file!=null){
            // uploadFile blocks on connecting and reading the response, so it runs on a new thread
            // for each call.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        UploadUtil UploadUtil1 = new UploadUtil();
                        UploadUtil1.setCallBack(new MyCallBack() {
                            @Override
                            public void execute(String p) {
                                Log.e("callback", flag+" - "+ p);
                                // The same reply reaches both getResult and the page callback.
                                upload_res = p;
                                //WebView 必须在主线程中调用
                                MainActivity.webView1.post(new Runnable(){
                                    public void run() {
                                        // JSONObject.quote turns the reply and the flag into
                                        // quoted, escaped JavaScript string literals, so quotes or
                                        // newlines in the reply can't break the call.
                                        MainActivity.webView1.loadUrl("javascript:uploadCallback_Photo(" + JSONObject.quote(p) + ", " + JSONObject.quote(flag) + ")");
                                    }
                                });
                            }
                        });
                        // Each query value is URL-encoded as UTF-8, e.g. a uid of "a b" becomes
                        // a+b.
                        UploadUtil1.uploadFile(file, uploadUrl+"?utype="+URLEncoder.encode(utype, "utf-8")+"&uid="+URLEncoder.encode(uid, "utf-8")+"&upwd="+URLEncoder.encode(upwd, "utf-8"));
                    }catch(Exception e){
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * A join such as "/a.jpg||/b.jpg" yields two uploads with flags "0" and "1". Empty segments
     * are skipped without using up an index. Each file gets its own thread, so callbacks can
     * arrive in any order and upload_res holds whichever reply came last.
     */
    @JavascriptInterface
    public void upload_bulk(String utype, String uid, String upwd) {
        Log.e("upload", "trigger upload bulk !");
        upload_res = "";

        // The constructor's context must be the AppData application object; any other Context
        // makes this cast throw ClassCastException.
        AppData app = (AppData)mContxt;
        String pics_join = app.getLocpics();

        // split takes a regex, so the pipes are escaped; an empty join gives one empty string,
        // which the loop skips.
        String[] files_arr = pics_join.split("\\|\\|");
        Integer i = 0;
        for (String f1 : files_arr) {
            if (f1.isEmpty()) continue;
            upload(f1, String.valueOf(i), utype, uid, upwd);
            i ++;
        }
    }

}
