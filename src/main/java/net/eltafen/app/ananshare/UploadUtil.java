/*
 * Posts one file to a URL as a multipart/form-data body with a single part named Filedata, and
 * reads the reply as UTF-8 text. It hands the reply, or an error string prefixed with the
 * exception type, to the registered callback and also returns it. uploadFile blocks on network
 * I/O, so callers run it on a background thread. setCallBack must be called first because both the
 * success path and every catch end in callBack.execute.
 */
package net.eltafen.app.ananshare;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.UUID;

public class UploadUtil {
	private MyCallBack callBack;

	private static final String TAG = "uploadFile";
	/**
	 * Used for both connecting and each read, in milliseconds, so 3000 is three seconds.
	 */
	private static final int TIME_OUT = 3000; // 超时时间
	private static final String CHARSET = "utf-8"; // 设置编码
	
	public void setCallBack(MyCallBack callBack) {
		this.callBack = callBack;
	}

	public String uploadFile(File file, String RequestURL) {
		String result = "";
		// A random UUID serves as the boundary, which makes it unlikely to appear inside the
		// file's bytes.
		String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
		String PREFIX = "--";
		String LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data"; // 内容类型
		HttpURLConnection conn = null; // declared outside of try so that it can be closed in finally{}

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
			conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);
			conn.connect();

			/**
			 * 当文件不为空时执行上传
			 */
			if (file != null) {
				/**
				 * 文件不为空，将文件写入字节流
				 */
				DataOutputStream out = new DataOutputStream(conn.getOutputStream());
				// The part header is "--" plus the boundary, CRLF, the disposition line, the
				// content type, and then a blank line before the raw bytes. For example, for
				// photo.jpg the disposition reads name="Filedata"; filename="photo.jpg".
				StringBuilder sb = new StringBuilder();
				sb.append(PREFIX);
				sb.append(BOUNDARY);
				sb.append(LINE_END);
				/**
				 * 这里重点注意：
				 * name里面的值为服务端需要key 只有这个key 才可以得到对应的文件
				 * filename是文件名字即可(这里用file的名字代替)
				 * Content-Type里面指定的文件类型
				 */
				sb.append("Content-Disposition: form-data; name=\"Filedata\"; filename=\"" + file.getName() + "\"" + LINE_END);
				sb.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINE_END);
				sb.append(LINE_END);
				out.write(sb.toString().getBytes());
				DataInputStream fileis = new DataInputStream(new FileInputStream(file));
				// The file is copied in 1024-byte chunks. The last read may be shorter, so only
				// len bytes are written, and the input is closed even if a write fails.
				byte[] bytes = new byte[1024];
				int len = 0;
				try {
					while ((len = fileis.read(bytes)) != -1) {
						out.write(bytes, 0, len);
					}
				} finally {
					fileis.close();
				}
				// The body ends with CRLF and then "--" plus the boundary plus "--" and CRLF,
				// which tells the server no more parts follow.
				out.write(LINE_END.getBytes());
				byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
				out.write(end_data);
				out.flush();
				out.close();
				Log.e(TAG, "flush ");

				/**
				 * 获取响应的流
				 */
				InputStreamReader input = new InputStreamReader(conn.getInputStream(), CHARSET);
				StringBuilder sb1 = new StringBuilder();
				int ss;
				// Reads one character at a time until the stream ends, and the whole body becomes
				// the result.
				while ((ss = input.read()) != -1) {
					sb1.append((char) ss);
				}
				result = sb1.toString();
				Log.e(TAG, "result : " + result);
			}
			conn.disconnect();

			// When file is null nothing is sent or read, so the callback receives "".
			callBack.execute(result);

		} catch (MalformedURLException e) {
			// Each failure becomes the exception's simple name, a colon and its message; a
			// timeout, for example, gives "SocketTimeoutException:" plus the message. The two
			// specific catches must stay above IOException because both are subclasses of it.
			result = "MalformedURLException:" + e.getMessage();
			Log.e(TAG, result);

			callBack.execute(result);
			
		} catch (SocketTimeoutException e) {
			// 链接超时很明显的错误，不需要进行判断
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
			/** 释放资源 */
			if (conn != null)
				conn.disconnect();
		}
		
		return result;
	}
}
