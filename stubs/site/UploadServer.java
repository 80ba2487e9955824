/*
 * Stand-in for the site's upload script, http://www.app-host.example/upload/app_upload.php, which can't be had here.
 * It takes the app's multipart POST, stores the Filedata part under DIR/<uid>/<filename> and answers one line made from
 * what it stored: "stored <filename> <byte count>". The app reaches it through the JVM's proxy settings
 * (http.proxyHost=127.0.0.1, http.proxyPort=PORT). Run by hand: java stubs/site/UploadServer.java PORT DIR
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class UploadServer {
	public static HttpServer start(int port, final File dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/upload/app_upload.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String uid = "";
				for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
					if (pair.startsWith("uid=")) uid = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
				}
				String type = exchange.getRequestHeaders().getFirst("Content-Type");
				String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
				byte[] body = exchange.getRequestBody().readAllBytes();
				String text = new String(body, StandardCharsets.ISO_8859_1);
				int part = text.indexOf("name=\"Filedata\"");
				String answer = "no Filedata";
				if (part >= 0) {
					int nameAt = text.indexOf("filename=\"", part) + 10;
					String name = new File(text.substring(nameAt, text.indexOf('"', nameAt))).getName();
					int start = text.indexOf("\r\n\r\n", part) + 4;
					int end = text.indexOf(boundary, start);
					File target = new File(new File(dir, uid), name);
					target.getParentFile().mkdirs();
					Files.write(target.toPath(), Arrays.copyOfRange(body, start, end));
					answer = "stored " + name + " " + (end - start);
				}
				byte[] out = answer.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(part >= 0 ? 200 : 400, out.length);
				OutputStream stream = exchange.getResponseBody();
				stream.write(out);
				stream.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}
}
