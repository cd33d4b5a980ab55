/*
 * Writes a multipart body by hand on one HttpURLConnection, in order: each field, each file, then
 * the closing boundary. It reads the reply through MobizHttpRequest.readContent, and url is the
 * full address, not a path.
 */
package net.milavio.common;

import android.util.Log;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * multipart/form-data posts of an inspection: its text fields and its photo files.
 */
public class HttpRequest {

	public static HttpData post(String url, Hashtable<String, String> fields, ArrayList<File> files) {
		HttpData data = new HttpData();
		// The boundary includes the current time in milliseconds, so it differs between posts;
		// field values and file bytes must not contain it.
		String boundary = "----pqms" + System.currentTimeMillis();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			for (Map.Entry<String, String> field : fields.entrySet()) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
						+ "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
			}
			for (int i = 0; i < files.size(); i++) {
				File file = files.get(i);
				// File parts are named file0, file1 and so on in list order, and every file is
				// labelled image/jpeg.
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file" + i + "\"; filename=\""
						+ file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				// Each file is read whole into memory, and a missing file throws and ends the
				// post.
				out.write(Files.readAllBytes(file.toPath()));
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			out.close();
			data.content = MobizHttpRequest.readContent(conn);
		} catch (Exception e) {
			// Failures are logged with the url and are not rethrown.
			Log.e("HttpRequest", url + " : " + e);
		}
		return data;
	}
}
