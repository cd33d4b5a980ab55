/*
 * Posts URL-encoded forms to the address in the SERVER_URL setting and returns the reply body as
 * text, or "" on any failure. IsConnection lets callers check for a network first, and
 * HttpRequest's multipart posts share readContent.
 */
package net.milavio.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Form posts to the inspection server, whose address is the SERVER_URL setting.
 */
public class MobizHttpRequest {
	public static final String DEFAULT_SERVER_URL = "http://localhost:8080";
	/**
	 * Milliseconds, applied separately to connecting and to reading.
	 */
	static final int DEFAULT_TIMEOUT = 30000;

	public static boolean IsConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Returns false when there is no active network at all, since getActiveNetworkInfo then
		// returns null.
		return info != null && info.isConnected();
	}

	public static String getHTTPURL(Context context) {
		// The setting is read on every request, so a changed address applies to the next call.
		return new MobizPrefUtils(context).getString("SERVER_URL", DEFAULT_SERVER_URL);
	}

	public static String GetHttpPostResponse(String path, String[] params, Context context) {
		return GetHttpPostResponse(path, params, context, DEFAULT_TIMEOUT);
	}

	/**
	 * Each parameter is "name,value", split at the first comma. Returns "" when the request fails.
	 */
	public static String GetHttpPostResponse(String path, String[] params, Context context, int timeout) {
		try {
			StringBuilder body = new StringBuilder();
			for (String param : params) {
				// "VIN,AB,12" gives VIN=AB%2C12, because later commas belong to the value. A
				// parameter with no comma makes substring throw, and the catch turns that into "".
				int comma = param.indexOf(',');
				if (body.length() > 0)
					body.append('&');
				body.append(URLEncoder.encode(param.substring(0, comma), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.substring(comma + 1), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(getHTTPURL(context) + path).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			return readContent(conn);
		} catch (Exception e) {
			Log.e("MobizHttpRequest", path + " : " + e);
			return "";
		}
	}

	static String readContent(HttpURLConnection conn) throws java.io.IOException {
		// getInputStream throws IOException for an HTTP error status, so such replies end in the
		// callers' catch blocks.
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		in.transferTo(buf);
		in.close();
		conn.disconnect();
		return buf.toString("UTF-8");
	}
}
