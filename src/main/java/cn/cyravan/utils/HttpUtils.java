/*
 * Sends requests to the server over HttpURLConnection. buildQuery makes the form string, open sets
 * timeouts and turns caching off, and readReply reads the whole body and always disconnects.
 * getContentBySendHttpGet and submitSendHttpPost pass exceptions on to the caller, while doGet,
 * used for the robot, catches them and answers with a fallback text.
 */
package cn.cyravan.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 与服务器通信：method和参数以GET查询串或POST表单发送，按给定字符集编码，回复按同一字符集解码。
 * A reply other than HTTP 200 gives null; a network failure throws.
 */
public class HttpUtils {
	private static final int CONNECT_TIMEOUT = 5000;
	/**
	 * Timeouts are in milliseconds: 5 s to connect and 10 s between reads.
	 */
	private static final int READ_TIMEOUT = 10000;

	/** GET urlPath?method=...&params，返回回复正文 */
	public static String getContentBySendHttpGet(String urlPath, String method,
			Map<String, Object> params, String encoding) throws Exception {
		HttpURLConnection conn = open(urlPath + "?" + buildQuery(method, params, encoding));
		conn.setRequestMethod("GET");
		return readReply(conn, encoding);
	}

	/** POST表单 method=...&params 到urlPath，返回回复正文 */
	public static String submitSendHttpPost(String urlPath, String method,
			Map<String, Object> params, String encoding) throws Exception {
		// The body is encoded to bytes first so that its exact length is known for fixed-length
		// streaming.
		byte[] body = buildQuery(method, params, encoding).getBytes(encoding);
		HttpURLConnection conn = open(urlPath);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encoding);
		conn.setFixedLengthStreamingMode(body.length);
		OutputStream out = conn.getOutputStream();
		try {
			out.write(body);
		} finally {
			out.close();
		}
		return readReply(conn, encoding);
	}

	/** 向客服机器人提问，返回回答；失败时返回提示语 */
	public static String doGet(String message) {
		try {
			HttpURLConnection conn = open(Constant.URL_ROBOT + "?info=" + URLEncoder.encode(message, "UTF-8"));
			conn.setRequestMethod("GET");
			String reply = readReply(conn, "UTF-8");
			// A non-200 reply gives null here and falls through to the fallback, so doGet never
			// returns null.
			if (reply != null) {
				return reply;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "服务器繁忙，请稍候再试";
	}

	private static String buildQuery(String method, Map<String, Object> params, String encoding) throws Exception {
		// method always comes first, then each entry in the map's own order, with key and value
		// URL-encoded. Method login with {id=3} gives method=login&id=3, and a null value becomes
		// the text null.
		StringBuilder sb = new StringBuilder("method=").append(URLEncoder.encode(method, encoding));
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				sb.append('&').append(URLEncoder.encode(entry.getKey(), encoding)).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), encoding));
			}
		}
		return sb.toString();
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		return conn;
	}

	private static String readReply(HttpURLConnection conn, String encoding) throws Exception {
		try {
			// getResponseCode sends the request if needed and throws on network failure; the
			// finally still disconnects in that case.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				return new String(out.toByteArray(), encoding);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
