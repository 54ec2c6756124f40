package com.dalvonix.gfriendnewsongs;

/**
 * What the cache knows about one uri: where its file goes, whether the file is downloaded, its
 * state and the resume position (ms) of its playback.
 */
public class CacheItem {

	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		READY,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	public String filePath = "";
	public int progress;

	/** The shared item for a uri the cache does not hold: not downloaded, NONE, no path. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
