/*
 * Bridge object whose annotated methods let page script in a WebView show a long toast and read
 * the static platform flag and version strings.
 */
package net.eltafen.app.kid17_test;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class ConfigObject {

    Context mContxt;
    Activity mActivity;
    String saveDir;
    String uploadUrl;

    /**
     * Static, so every ConfigObject instance returns these same values, and assigning them changes
     * what all instances report.
     */
    public static String flag = "android";
    public static String version = "1.0";

    public ConfigObject(Context contxt, Activity mActivity, String saveDir, String uploadUrl) {
        mContxt = contxt;
        this.mActivity = mActivity;
        this.saveDir = saveDir;
        this.uploadUrl = uploadUrl;
    }

    /**
     * Only methods with this annotation are callable from page script on API 17 and later.
     */
    @JavascriptInterface
    public void alert(String msg) {
        Toast.makeText(mContxt, msg, Toast.LENGTH_LONG).show();
    }

    //返回平台标识，安卓返回 android
    @JavascriptInterface
    public String getFlag() {
        return flag;
    }
    //返回当前版本号
    @JavascriptInterface
    public String getVersion() { return version; }
}
