/*
 * Performs one blocking GET and gathers the status code and body into an HttpResult without ever
 * throwing: any failure is logged through Logger and flagged by has_exception. The connection is
 * opened and configured, getResponseCode sends the request, the body stream is picked by status
 * and read to the end, and finally always disconnects.
 */
package com.valvilin.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Plain HTTP GET over HttpURLConnection, so the JVM's standard proxy settings apply.
 */
public class HttpUtil {
	private static final String TAG = "HttpUtil";

	/**
	 * reply is the body read as UTF-8, for error replies too. has_exception is true when the
	 * request could not be made or read.
	 */
	public static class HttpResult {
		public boolean has_exception = false;
		public int reply_code = 0;
		public String reply = "";
	}

	/**
	 * headers may be null for none. timeout_ms applies to both connecting and reading.
	 */
	public static HttpResult executeHttpGet(String url, Map<String, String> headers, int timeout_ms) {
		HttpResult result = new HttpResult();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(timeout_ms);
			conn.setReadTimeout(timeout_ms);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}

			// getResponseCode sends the request and blocks until the status line arrives, so the
			// timeouts and headers must be set before it.
			result.reply_code = conn.getResponseCode();
			// For codes of 400 and up, the body is only available through getErrorStream. That
			// stream can be null when there is no body, and then reply stays "".
			InputStream in = result.reply_code < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Reads in 1024-byte chunks until read returns -1 and decodes only the whole
				// buffer. A multi-byte UTF-8 character split across two chunks therefore still
				// decodes correctly.
				byte[] b = new byte[1024];
				int n;
				while ((n = in.read(b)) != -1) {
					bos.write(b, 0, n);
				}
				in.close();
				result.reply = bos.toString("UTF-8");
			}
		} catch (Exception e) {
			Logger.e(TAG, e);
			result.has_exception = true;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}
}
