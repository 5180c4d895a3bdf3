/*
 * Opens an HttpURLConnection with fixed time-outs, writes a UTF-8 JSON body for a POST, and reads
 * the whole reply as a UTF-8 string before disconnecting.
 */
package at.smarthome;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP exchange a call. The read time-out outlasts the coordinator's long-poll hold, so a
 * SocketTimeoutException means the coordinator did not answer at all.
 */
public class HttpUtils2 {

	public static final int CONNECT_TIMEOUT = 10 * 1000;
	/**
	 * After 40 s of silence the read raises SocketTimeoutException, which HttpConnectServer treats
	 * like any other IOException, as a lost connection.
	 */
	public static final int READ_TIMEOUT = 40 * 1000;

	public static String doHttpPost(String url, String body) throws IOException {
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return read(conn);
	}

	public static String doHttpGet(String url) throws IOException {
		return read(open(url));
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		return conn;
	}

	private static String read(HttpURLConnection conn) throws IOException {
		// For an HTTP error status getInputStream throws IOException, so callers see error
		// statuses and time-outs the same way.
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				body.write(buf, 0, len);
			}
			// Bytes are decoded only after the whole body is in, so a multi-byte character split
			// across two 4096-byte reads still decodes correctly.
			return body.toString(StandardCharsets.UTF_8.name());
		} finally {
			conn.disconnect();
		}
	}
}
