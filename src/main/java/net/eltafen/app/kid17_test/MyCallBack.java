/*
 * Receives the server response text or an error message produced by UploadUtil.uploadFile.
 */
package net.eltafen.app.kid17_test;

/** 上传结果回调 **/
public interface MyCallBack {
    public void execute(String response);

}
