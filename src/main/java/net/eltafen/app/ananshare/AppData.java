/*
 * Keeps three strings in the single application object, each starting empty, so activities and
 * bridge objects share them through getApplication() or the application context. The photo picker
 * result writes locpics and the photo upload code reads it back.
 */
package net.eltafen.app.ananshare;

import android.app.Application;

//当Android程序启动时，系统会创建一个Application对象，用来存储系统的一些信息(全局变量)
//Android系统会为每个程序运行时创建一个Application类的对象且仅创建一个，所以Application可以说是单例(singleton)模式的一个类。
//且application对象的生命周期是整个程序中最长的，它的生命周期等于这个程序的生命周期。
//因为它是全局的单例的，所以在不同的Activity，Service中获得的对象都是同一个对象。
//所以通过Application来进行一些，数据传递，数据共享等，数据缓存操作。

public class AppData extends Application {
    //初始化全局变量

    private String username="";
    private String password="";
    /**
     * Holds the picked photo paths joined by "||", for example "a.jpg||b.jpg".
     */
    private String locpics="";

    public AppData(){
    }
    public String getUsername(){
        return username;
    }
    public void setUsername(String data){
        username = data;
    }
    public String getPassword(){
        return password;
    }
    public void setPassword(String data){
        password = data;
    }
    public String getLocpics(){
        return locpics;
    }
    public void setLocpics(String data){
        locpics = data;
    }
}
