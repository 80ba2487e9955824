/*
 * Shows one WebView that loads the remote app page and connects three JavaScript bridges to it.
 * onCreate calls init. init picks a save directory, configures the WebView, registers
 * ConfigObject, RecordObject and PhotoObject, and then loads the start URL. The photo bridge
 * starts picker and camera activities with request codes 1 and 2. onActivityResult turns their
 * results into calls to page callbacks. The WebView is kept in a static field so the bridges'
 * upload threads can post callbacks back to it.
 */
package net.eltafen.app.ananshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MainActivity extends Activity {
	/**
	 * This is static so PhotoObject and RecordObject can reach it from their upload threads. init
	 * sets it, and each new activity instance replaces it.
	 */
	public static WebView webView1; // 实例化一个webview类
	Context mContext; // 获取相关对象需要上下文以及当前
	String saveDir = "";
	
	/**
	 * init loads the start page. The upload endpoint goes to the photo and recording bridges,
	 * which append query parameters to it.
	 */
	String tarWebsite="http://www.app-host.example/app/", uploadUrl="http://www.app-host.example/upload/app_upload.php";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		init(); // 用于启动自定义的webview来打开一个网站
	}

	@SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface"}) public void init() { // 自定义webview来打开一个网站

		mContext = getApplicationContext();
		
		// When external storage is mounted, files go to an Ananshare folder at its root. Otherwise
		// they go to an Ananshare folder under a fixed package path in the data directory. mkdir
		// creates only the last folder, so its parent must already exist.
		if (hasSD()) {
			saveDir = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/Ananshare";
			File dir = new File(saveDir);
		    if (!dir.exists()){
		        dir.mkdir();
		    }
		} else {
			final String PACKAGE_NAME = "net.eltafen.app.kid17_test";
			saveDir = Environment.getDataDirectory().getAbsolutePath()
                    + "/data/" + PACKAGE_NAME  
                    + "/Ananshare";
			
			File dir = new File(saveDir);
		    if (!dir.exists()){
		        dir.mkdir();
		    }
		}

		webView1 = findViewById(R.id.mywebView);// 这里指到ID，让webview和布局里的对应上
		webView1.getSettings().setJavaScriptEnabled(true);// 这里开启jacascript支持

		// 支持js
		webView1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// 关闭密码保存提醒功能
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			webView1.getSettings().setSavePassword(false);
		}
		// false不记录表单信息
		webView1.getSettings().setSaveFormData(false); // 设置是否保存表单数据
		// 设置支持文件文件流访问
		webView1.getSettings().setAllowFileAccess(true);

		webView1.setWebViewClient(new WebViewClient());// 如不加这行代码，则用系统自带的浏览器开启网页

		// All three bridges get the same saveDir and uploadUrl, so recordings, photos and uploads
		// use one folder and one endpoint. Registering them before loadUrl makes them available to
		// the first page loaded.
		webView1.addJavascriptInterface(new ConfigObject(mContext, this, saveDir, uploadUrl), "ConfigObject");
		webView1.addJavascriptInterface(new RecordObject(mContext, saveDir, uploadUrl), "RecordObject");
		webView1.addJavascriptInterface(new PhotoObject(mContext, this, saveDir, uploadUrl), "PhotoObject");
		
		// the objects above are registered under the same names used in JavaScript
		webView1.loadUrl(tarWebsite);

	}

	// 判断SDCard是否存在
	public boolean hasSD() {
		// Only MEDIA_MOUNTED counts. Read-only or removed storage sends files to the
		// data-directory path instead.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's page history. Only when there is none left does the key
		// fall through to the default Activity handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView1.canGoBack()) { // 如果捕捉到的按键码为BACK并且当前WEBVIEW可以返回上一层
			webView1.goBack(); // 返回上一层！
			return true; // 消耗此事件，并返回真
		}
		return super.onKeyDown(keyCode, event);// 否则的话
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Formats the current local time as yyyyMMddHHmmss, which gives fourteen digits with no
	 * separators.
	 */
	public String getStringDate() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateString = formatter.format(currentTime);
        return dateString;
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick or capture sends nothing back, so the page callbacks run only
        // on success.
        if (resultCode == RESULT_OK) {
        	// select
            if (requestCode == 1) {
                Log.e("pickPhoto", "pickPhoto!");
                String picturePath = "";
                // The selector returns a list of paths, which are joined with "||" and no trailing
                // separator. For example, [a.jpg, b.jpg] becomes "a.jpg||b.jpg", the same format
                // PhotoObject splits again when checking paths or bulk-uploading.
                List<String> path = data.getStringArrayListExtra("select_result");
                for(int i=0;i<path.size();i++){
                	if(i!=(path.size()-1)) picturePath += path.get(i) + "||";
                	else 				   picturePath += path.get(i);
                }
                Log.e("picturePath", picturePath);
                AppData app = (AppData) this.getApplication();
                // Storing the list in AppData lets later uploads accept only these paths and lets
                // upload_bulk iterate them. Each new pick replaces the previous list.
                app.setLocpics(picturePath);
                
                // JSONObject.quote turns the joined paths into a JavaScript string literal, so
                // quotes or backslashes in a path don't break the injected call.
                webView1.loadUrl("javascript:Callback_pickPhoto(" + JSONObject.quote(picturePath) + ")");
            }
            // Request code 2 is the camera. The capture intent wrote to the path PhotoObject chose
            // before launching it, so that static path is what gets reported.
            if (requestCode == 2) {
                Log.e("takePhoto", "takePhoto!");
                String picturePath = PhotoObject.outputFile;              
                webView1.loadUrl("javascript:Callback_takePhoto('" + picturePath + "')");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
