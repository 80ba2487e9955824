/*
 * Sends one file as a multipart/form-data POST and hands the reply text, or an error string, to a
 * callback. uploadFile writes the body by hand: an opening boundary, part headers with the field
 * name Filedata, the file bytes and a closing boundary. The callback set by setCallBack receives
 * either the server reply or a "Type:message" string on the calling thread, and uploadFile also
 * returns that string. setCallBack must be called first, because callBack is used without a null
 * check.
 */
package net.eltafen.app.kid17_test;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.UUID;

public class UploadUtil {

    private MyCallBack callBack;

    public void setCallBack(MyCallBack callBack) {
        this.callBack = callBack;
    }

    private static final String TAG = "uploadFile";
    /**
     * Applies in milliseconds to both connecting and each read, so a server slower than 3 s ends
     * in SocketTimeoutException.
     */
    private static final int TIME_OUT = 3000;
    private static final String CHARSET = "utf-8";

    public UploadUtil(){

    }
	/*
	 * Android上传文件到服务端
	 * @param file :要上传的文件
	 * @param RequestURL：服务器处理上传文件的地址
	 * @return 服务器返回的内容，出错时为异常信息
	 */
    public String uploadFile(File file, String RequestURL) {
        String result = "";
        // A random UUID makes it unlikely that the boundary text appears inside the file bytes,
        // which would end the part early.
        String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
        String PREFIX = "--";
        String LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data"; // 内容类型
        HttpURLConnection conn = null;
        try {
            URL url = new URL(RequestURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIME_OUT);
            conn.setReadTimeout(TIME_OUT);
            conn.setDoInput(true); // 允许输入流
            conn.setDoOutput(true); // 允许输出流
            conn.setUseCaches(false); // 不允许使用缓存
            conn.setRequestMethod("POST"); // 请求方式
            conn.setRequestProperty("Charset", CHARSET); // 设置编码
            conn.setRequestProperty("connection", "keep-alive");
            // The boundary in this header must match the one written into the body, or the server
            // can't find the part.
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);
            conn.connect();
            // With a null file no body is written and result stays "", which is what the callback
            // receives.
            if (file != null) {
                /**
                 * 当文件不为空时执行上传
                 */
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                // The body is built as --BOUNDARY CRLF, then the Content-Disposition and
                // Content-Type lines, a blank line, the file bytes, a CRLF and finally
                // --BOUNDARY-- CRLF.
                StringBuilder sb = new StringBuilder();
                sb.append(PREFIX);
                sb.append(BOUNDARY);
                sb.append(LINE_END);
                /**
                 * 这里重点注意： name里面的值为服务器端需要key 只有这个key 才可以得到对应的文件
                 * filename是文件的名字，包含后缀名的 比如:abc.png
                 */
                sb.append("Content-Disposition: form-data; name=\"Filedata\"; filename=\"" + file.getName() + "\"" + LINE_END);
                sb.append("Content-Type: application/octet-stream; charset=utf-8" + LINE_END);

                sb.append(LINE_END);
                // getBytes() uses the platform default charset, which only affects file names
                // containing non-ASCII characters.
                dos.write(sb.toString().getBytes());
                InputStream is = new FileInputStream(file);
                // Copies in 1 KB chunks; e.g. a 2500-byte file is written as 1024, 1024 and 452
                // bytes.
                byte[] bytes = new byte[1024];
                int len = 0;
                try {
                    while ((len = is.read(bytes)) != -1) {
                        dos.write(bytes, 0, len);
                    }
                } finally {
                    // Closed in finally, so the file handle is released even if a write fails.
                    is.close();
                }
                // This CRLF ends the file data; the closing delimiter differs from the opening one
                // by its trailing "--".
                dos.write(LINE_END.getBytes());
                byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
                dos.write(end_data);
                dos.flush();
                dos.close();
                Log.e("uploadFile", "flush " );
                /**
                 * 获取响应的流
                 */
                // load response text
                InputStreamReader input = new InputStreamReader(conn.getInputStream(), CHARSET);
                StringBuilder temp = new StringBuilder();
                int ss;
                // Reads the reply one UTF-8 decoded character at a time until the end of the
                // stream.
                while ( (ss=input.read()) != -1) {
                    temp.append((char) ss);
                }
                result = temp.toString();

                Log.e("uploadFile", "result : " + result);
            }
            conn.disconnect();
            callBack.execute(result);
        } catch (MalformedURLException e) {
            result = "MalformedURLException:" + e.getMessage();
            Log.e(TAG, result);
            callBack.execute(result);
        } catch (SocketTimeoutException e) {
            result = "SocketTimeoutException:" + e.getMessage();
            Log.e(TAG, result);
            callBack.execute(result);
        } catch (IOException e) {
            result = "IOException:" + e.getMessage();
            Log.e(TAG, result);
            callBack.execute(result);
        } catch (Throwable e) {
            result = "Throwable:" + e.getMessage();
            Log.e(TAG, result);
            callBack.execute(result);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // The return value equals what was last passed to the callback, either the reply text or
        // an error string.
        return result;
    }

}
