package com.dalvonix.gfriendnewsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to FILENAME and reports it with LOADED, or reports
 * CANCELLED or ERROR, each with the same FILENAME. A file that does not exist yet loads as an
 * empty map.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_LOADED = "com.dalvonix.gfriendnewsongs.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_CANCELLED = "com.dalvonix.gfriendnewsongs.AudioCacheLoader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.dalvonix.gfriendnewsongs.AudioCacheLoader.broadcast.ERROR";
	private static final String EXTRA_AUDIO_CACHE = "com.dalvonix.gfriendnewsongs.extra.AUDIO_CACHE";
	private static final String EXTRA_FILENAME = "com.dalvonix.gfriendnewsongs.extra.FILENAME";

	/** Set when the service is stopped while a load runs. */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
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
		AudioCacheMap cache = null;
		if (filename != null && filename.length() > 0) {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
				cache = AudioCacheMap.readFrom(in);
			} catch (FileNotFoundException e) {
				// The first run has no file yet; AudioCacheService saves to it later.
				cache = new AudioCacheMap();
			} catch (IOException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		Intent local = new Intent();
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(EXTRA_FILENAME, filename);
		if (cancelled) {
			local.setAction(BROADCAST_CANCELLED);
		} else if (cache != null) {
			local.setAction(BROADCAST_LOADED);
			local.putExtra(EXTRA_AUDIO_CACHE, cache);
		} else {
			local.setAction(BROADCAST_ERROR);
		}
		sendBroadcast(local);
	}
}
