/*
 * Application-wide state holding the username, the password and a "||"-joined list of local image
 * paths that PhotoObject.upload_bulk reads and splits.
 */
package net.eltafen.app.kid17_test;

import android.app.Application;

public class AppData extends Application {

    /**
     * All three fields start as empty strings, so the getters return "" rather than null until a
     * setter runs.
     */
    private String username = "";
    private String password = "";

    //本地待上传图片路径，以 || 分隔
    private String locpics = "";

    public String getUsername() {
        return username;
    }
    public void setUsername(String v) { this.username = v; }


    public String getPassword() {
        return password;
    }
    public void setPassword(String v) {
        this.password = v;
    }


    public String getLocpics() {
        return locpics;
    }
    public void setLocpics(String v) {
        this.locpics = v;
    }

}
