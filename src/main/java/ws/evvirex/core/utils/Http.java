/*
 * Every do* method ends in request, which opens one connection, sets the headers, writes an
 * optional body, reads the whole reply and disconnects. getQueryString and getQueryStringArray
 * build the encoded strings that doGet and doPost send; md5 is not used by the requests.
 */
package ws.evvirex.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Map;

/**
 * Requests to the backend over HttpURLConnection. Every request carries the application and
 * service ids as headers; the token forms add EVVIREX-Token. Bodies and queries are
 * application/x-www-form-urlencoded. The response body is returned whatever the status (an error
 * body still reaches the caller); only a transport failure throws IOException.
 */
public class Http {

	public static final String CHARSET = "UTF-8";

	/**
	 * In milliseconds; it applies separately to connecting and to reading.
	 */
	private static final int TIMEOUT = 20000;

	private final String applicationId;
	private final String serviceId;

	public Http(String applicationId, String serviceId) {
		this.applicationId = applicationId;
		this.serviceId = serviceId;
	}

	public String doGet(String url) throws IOException {
		return request("GET", url, null, CHARSET, null);
	}

	public String doGet(String url, Map<String, String> params) throws IOException {
		return doGet(url, getQueryString(params), CHARSET);
	}

	/**
	 * An empty query leaves the URL without a trailing "?"; the query must not be null.
	 */
	public String doGet(String url, String query, String charset) throws IOException {
		return request("GET", query.isEmpty() ? url : url + "?" + query, null, charset, null);
	}

	public String doGetWithTokenOnHeader(String url, String token) throws IOException {
		return request("GET", url, null, CHARSET, token);
	}

	public String doPost(String url, Map<String, String> params) throws IOException {
		return doPost(url, getQueryString(params), CHARSET, null);
	}

	public String doPost(String url, String body, String charset, String token) throws IOException {
		return request("POST", url, body, charset, token);
	}

	public String doDelete(String url, String charset) throws IOException {
		return request("DELETE", url, null, charset, null);
	}

	public String doDelete(String url, String charset, String token) throws IOException {
		return request("DELETE", url, null, charset, token);
	}

	/**
	 * All headers are set before the body is written, because HttpURLConnection fixes the request
	 * once the output stream is opened.
	 */
	private String request(String method, String url, String body, String charset, String token) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(false);
			conn.setRequestProperty("Accept-Charset", charset);
			if (applicationId != null)
				conn.setRequestProperty("EVVIREX-Application-Id", applicationId);
			if (serviceId != null)
				conn.setRequestProperty("EVVIREX-Loyalty-Service-Id", serviceId);
			if (token != null)
				conn.setRequestProperty("EVVIREX-Token", token);
			if (body != null) {
				// setDoOutput must come before getOutputStream. A request with a null body sends
				// no Content-Type.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + charset);
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes(charset));
				os.close();
			}
			int status = conn.getResponseCode();
			// At 400 and above the body is read from the error stream, because getInputStream
			// throws for those statuses; a 404 with a JSON message returns that message.
			InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			// A failing status with no body becomes an IOException, so callers treat it as a
			// transport failure.
			if (is == null)
				throw new IOException("HTTP " + status + " without body from " + url);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1)
				baos.write(buffer, 0, n);
			is.close();
			// The reply is always decoded as UTF-8, whatever charset the request used.
			return baos.toString(CHARSET);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * "k=v&k2=v2", URL-encoded, without "?" and without a trailing "&". Null values go as empty.
	 */
	public static String getQueryString(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			// The separator goes before every pair except the first, so an empty map gives "".
			if (sb.length() > 0)
				sb.append('&');
			// URLEncoder turns spaces into "+" and escapes reserved characters; "a b&c" becomes
			// "a+b%26c".
			sb.append(URLEncoder.encode(e.getKey(), CHARSET)).append('=');
			if (e.getValue() != null)
				sb.append(URLEncoder.encode(e.getValue(), CHARSET));
		}
		return sb.toString();
	}

	/**
	 * One pair per value for the same name: getQueryStringArray("ids", [3, 7]) gives "ids=3&ids=7".
	 */
	public static String getQueryStringArray(String key, ArrayList<String> values) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(key, CHARSET)).append('=').append(URLEncoder.encode(value, CHARSET));
		}
		return sb.toString();
	}

	/**
	 * MD5 of the UTF-8 bytes of s, as 32 lowercase hex digits.
	 */
	public String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(CHARSET));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xFF));
			return hex.toString();
		} catch (Exception e) {
			// The checked errors of the digest and encoding calls become an unchecked exception.
			throw new IllegalStateException(e);
		}
	}
}
