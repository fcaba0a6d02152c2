package com.ai.aif.log4x.agent.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP GET to the log4x server, on the JDK's HttpURLConnection.
 */
public class HttpClientProxy {

	private static final int TIMEOUT_MILLIS = 5000;

	/**
	 * Holds the request in progress so that close() on another thread can disconnect it; volatile
	 * so that thread sees the latest value.
	 */
	private static volatile HttpURLConnection connection;

	/**
	 * 发送GET请求，参数按UTF-8编码拼接到URL上
	 * 
	 * @param url
	 * @param params
	 * @return 响应内容
	 * @throws IOException
	 *             连接失败、超时或者响应状态不是2xx
	 */
	public static String sendGetRequest(String url, Map<String, String> params) throws IOException {
		if (StringUtils.isBlank(url)) {
			throw new IllegalArgumentException("The url to request is blank.");
		}
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Entries with a null value are dropped. For example, {a="x y", b=null} gives the
				// query "a=x+y".
				if (entry.getValue() != null) {
					query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
							.append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
			}
		}
		String fullUrl = url.trim();
		if (query.length() > 0) {
			fullUrl = fullUrl + (fullUrl.contains("?") ? "&" : "?") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
		connection = conn;
		try {
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			int status = conn.getResponseCode();
			// Any status outside 200..299 throws. The message names the url without the query.
			if (status < 200 || status >= 300) {
				conn.disconnect();
				throw new IOException("Status " + status + " from " + url);
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] b = new byte[1024];
				int off;
				while ((off = in.read(b)) != -1) {
					out.write(b, 0, off);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			// Cleared in every case, so a later close() does not touch a finished connection.
			connection = null;
		}
	}

	/**
	 * 断开进行中的请求
	 */
	public static void close() {
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}
}
