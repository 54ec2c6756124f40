package com.dalvonix.gfriendnewsongs;

/**
 * How the audio cache behaves. The values are fixed for this app.
 */
public final class CachePolicy {

	private CachePolicy() {
	}

	/** Master switch: when off, nothing is downloaded or deleted through the cache. */
	public static boolean isEnabled() {
		return true;
	}

	/** When off, the screens forget every downloaded file when they check the cache. */
	public static boolean getShouldKeepCached() {
		return true;
	}

	/** When on, the screens start the downloads still QUEUED in the cache. */
	public static boolean getShouldAutoDownload() {
		return true;
	}
}
