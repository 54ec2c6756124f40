package com.dalvonix.gfriendnewsongs;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast-style stats page, 7.html at the root of the stream's server
 * (stream "http://host:8000/live/;stream.mp3" gives "http://host:8000/7.html"), whose body is one line:
 * current listeners, stream status, peak, max, unique listeners, bitrate, song title.
 * Execute with the stream URL; the callback hears on the main thread, and not at all once
 * cancelled. Error codes: -1 the reply holds no stats line, -3 a number in it is not a number
 * (both: the URL serves no stats page), -2 the page could not be fetched.
 */
public class MetadataFetchTask extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoTask {

	public interface Callback {

		void onMetadata(TrackMetadata metadata);

		/** url is the stream URL the task was executed with. */
		void onError(String url, int code);
	}

	private static final int MAX_PAGE_BYTES = 16384;

	private final Callback callback;
	private String url;
	private int error;

	public MetadataFetchTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		url = params[0];
		String page;
		try {
			page = fetch(new URL(new URL(url), "/7.html"));
		} catch (IOException e) {
			error = -2;
			return null;
		}
		String lower = page.toLowerCase();
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		if (start < 0 || end < start) {
			error = -1;
			return null;
		}
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			error = -1;
			return null;
		}
		try {
			return new TrackMetadata(number(fields[0]), number(fields[1]), number(fields[2]),
					number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
		} catch (NumberFormatException e) {
			error = -3;
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (metadata != null) {
			callback.onMetadata(metadata);
		} else {
			callback.onError(url, error);
		}
	}

	private static int number(String field) {
		return Integer.parseInt(field.trim());
	}

	/**
	 * Reads at most MAX_PAGE_BYTES, so a server that answers with the stream itself still ends.
	 */
	private static String fetch(URL pageUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		// SHOUTcast servers give 7.html only to browsers; others get the stream.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
