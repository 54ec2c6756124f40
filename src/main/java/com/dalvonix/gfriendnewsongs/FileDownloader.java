package com.dalvonix.gfriendnewsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one file at a time: an HTTP GET of FROM_URI, written to TO_PATH. Replies whose type is
 * one of UNACCEPTABLE_MIME_TYPES are not kept. It reports DOWNLOADING, then DOWNLOADED, CANCELLED
 * or ERROR, each with FROM_URI.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.dalvonix.gfriendnewsongs.FileDownloader.action.CANCEL";
	private static final String BROADCAST_DOWNLOADING = "com.dalvonix.gfriendnewsongs.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = "com.dalvonix.gfriendnewsongs.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "com.dalvonix.gfriendnewsongs.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.dalvonix.gfriendnewsongs.FileDownloader.broadcast.ERROR";
	private static final String EXTRA_FROM_URI = "com.dalvonix.gfriendnewsongs.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.dalvonix.gfriendnewsongs.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.dalvonix.gfriendnewsongs.extra.ACCEPT_HEADER";
	private static final String EXTRA_AUTOPLAY = "com.dalvonix.gfriendnewsongs.extra.AUTOPLAY";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalvonix.gfriendnewsongs.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_ERROR_MESSAGE = "com.dalvonix.gfriendnewsongs.extra.ERROR_MESSAGE";

	/** The uri being downloaded, set by the worker, and whether a CANCEL on the main thread named it. */
	private volatile String downloadingUri;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread, so it does not wait behind the running
		// download. Only the matching uri is cancelled; the queue goes on.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			if (uri != null && uri.equals(downloadingUri))
				cancelled = true;
		}
		// CANCEL is queued too, and ignored there, so the queue stops the service as usual.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;
		String uri = intent.getStringExtra(EXTRA_FROM_URI);
		String path = intent.getStringExtra(EXTRA_TO_PATH);
		if (uri == null || uri.length() == 0 || path == null || path.length() == 0) {
			broadcast(BROADCAST_ERROR, uri, path, intent, "No uri or path to download");
			return;
		}
		cancelled = false;
		downloadingUri = uri;
		broadcast(BROADCAST_DOWNLOADING, uri, path, intent, null);

		// The body goes to a part file first, so no partial file ever sits at the path.
		File file = new File(path);
		File part = new File(path + ".part");
		HttpURLConnection connection = null;
		String error = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			// The type's parameters (such as charset) do not count.
			type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (code != HttpURLConnection.HTTP_OK) {
				error = "HTTP " + code + " for " + uri;
			} else if (unacceptable != null && unacceptable.contains(type)) {
				error = "Unacceptable type " + type + " for " + uri;
			} else {
				try (InputStream in = connection.getInputStream();
						OutputStream out = new FileOutputStream(part)) {
					byte[] buffer = new byte[8192];
					int count;
					while (!cancelled && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				}
				if (!cancelled && !part.renameTo(file))
					error = "Unable to write " + path;
			}
		} catch (IOException e) {
			error = e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			if (connection != null)
				connection.disconnect();
			downloadingUri = null;
		}
		if (cancelled) {
			part.delete();
			broadcast(BROADCAST_CANCELLED, uri, path, intent, null);
		} else if (error != null) {
			part.delete();
			broadcast(BROADCAST_ERROR, uri, path, intent, error);
		} else {
			broadcast(BROADCAST_DOWNLOADED, uri, path, intent, null);
		}
	}

	private void broadcast(String action, String uri, String path, Intent request, String error) {
		Intent local = new Intent();
		local.setAction(action);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(EXTRA_FROM_URI, uri);
		local.putExtra(EXTRA_TO_PATH, path);
		local.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
		if (error != null)
			local.putExtra(EXTRA_ERROR_MESSAGE, error);
		sendBroadcast(local);
	}
}
