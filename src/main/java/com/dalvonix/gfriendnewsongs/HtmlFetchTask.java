package com.dalvonix.gfriendnewsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's tags (artist, album, year) from the URL it is executed with. The
 * callback hears on the main thread: the tags, or null when the file has none or cannot be
 * read; nothing once cancelled.
 */
public class HtmlFetchTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {

	private final TrackInfoCallback callback;

	public HtmlFetchTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The two-argument form is the one that opens network URLs.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return TrackInfo.from(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
