package com.dalvonix.gfriendnewsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the file FILENAME in the app's files folder and reports SAVED,
 * CANCELLED or ERROR with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_SAVED = "com.dalvonix.gfriendnewsongs.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = "com.dalvonix.gfriendnewsongs.AudioCacheSaver.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.dalvonix.gfriendnewsongs.AudioCacheSaver.broadcast.ERROR";
	private static final String EXTRA_AUDIO_CACHE = "com.dalvonix.gfriendnewsongs.extra.AUDIO_CACHE";
	private static final String EXTRA_FILENAME = "com.dalvonix.gfriendnewsongs.extra.FILENAME";

	/** Set when the service is stopped while a save runs. */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		String action = BROADCAST_ERROR;
		if (filename != null && filename.length() > 0 && cache != null) {
			// The map goes to a part file first, so a failed or cancelled save leaves the last
			// saved file as it was.
			File file = getFileStreamPath(filename);
			File part = getFileStreamPath(filename + ".part");
			boolean written = false;
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(part)))) {
				cache.writeTo(out);
				written = true;
			} catch (IOException e) {
				// Also a failure to close, after the map was written.
				written = false;
				e.printStackTrace();
			}
			if (cancelled)
				action = BROADCAST_CANCELLED;
			else if (written && part.renameTo(file))
				action = BROADCAST_SAVED;
			part.delete();
		}
		Intent local = new Intent();
		local.setAction(action);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(local);
	}
}
