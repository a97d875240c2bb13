package cn.seldanix.base_utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a list of files one after another. Each entry of the list holds "url" (relative to
 * the base url) and may hold "name" (the local file name in the cache path); the download sets
 * "local_path" and "download_result" on it.
 */
public class BulkDownload {

	public interface Listener {
		/** Bytes of the current file so far; the last call of a file has current == total. */
		public void onProgressChanged(long current, long total);

		public void onPortionDone(long start_pos, long size);

		public void onDone(boolean result);
	}

	private static final int TIMEOUT_MS = 15000;

	/** A local file name for a url path; different paths give different names. */
	public static String convertPathToLocalName(String path) {
		// Underscores are doubled before slashes become "_-", so the two escapes can't be
		// confused: "a/b_c" gives "a_-b__c". Swapping the two replaces would double the underscore
		// of every "_-".
		return path.replace("_", "__").replace("/", "_-");
	}

	/** Returns 0 when every entry is downloaded; stops at the first failure. */
	public int syncDownload(String base_url, String cache_path, JSONArray list, Listener listener)
			throws JSONException, InterruptedException {
		boolean result = true;
		// Ends after the first failed entry. Later entries get neither "local_path" nor
		// "download_result".
		for (int idx = 0; idx < list.length() && result; ++idx) {
			// Thread.interrupted() clears the flag as it reads it, so the interrupt goes on only
			// as the exception. onDone is then not called.
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			JSONObject entry = list.getJSONObject(idx);
			String url = entry.getString("url");
			// cache_path is joined without a separator, so it must end with one.
			String local_path = cache_path + entry.optString("name", convertPathToLocalName(url));
			try {
				download(base_url + url, local_path, listener);
				entry.put("local_path", local_path);
			} catch (IOException e) {
				result = false;
			}
			// This is true for each entry done so far and false only on the failed one.
			entry.put("download_result", result);
		}
		if (listener != null) {
			listener.onDone(result);
		}
		return result ? 0 : -1;
	}

	private void download(String url, String local_path, Listener listener) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + ": HTTP " + conn.getResponseCode());
			}
			// This is -1 when the server sends no length. Progress calls then pass -1 as total
			// until the final call.
			long total = conn.getContentLengthLong();
			long current = 0;
			byte[] buffer = new byte[65536];
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(local_path);
			try {
				int read;
				// read returns -1 at the end of the stream.
				while ((read = is.read(buffer)) > 0) {
					os.write(buffer, 0, read);
					if (listener != null) {
						// start_pos is the offset of this portion in the file, taken before
						// current grows.
						listener.onPortionDone(current, read);
					}
					current += read;
					// A portion that reaches total is left to the call after the loop, so the
					// listener sees current == total only once.
					if (listener != null && current != total) {
						listener.onProgressChanged(current, total);
					}
				}
			} finally {
				os.close();
				is.close();
			}
			if (listener != null) {
				// The bytes actually read are reported as the total, also when the length was
				// unknown.
				listener.onProgressChanged(current, current);
			}
		} finally {
			conn.disconnect();
		}
	}
}
