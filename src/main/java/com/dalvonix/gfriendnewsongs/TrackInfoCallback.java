package com.dalvonix.gfriendnewsongs;

/**
 * Receives a file's tags on the main thread; null when the file has none or cannot be read.
 */
public interface TrackInfoCallback {

	void onTrackInfo(TrackInfo trackInfo);
}
