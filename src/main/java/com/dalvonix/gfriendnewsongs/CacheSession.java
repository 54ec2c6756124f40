package com.dalvonix.gfriendnewsongs;

import com.dalvonix.gfriendnewsongs.CacheItem.CacheState;

/**
 * The cache's items by uri. AudioCacheMap holds them; AudioCacheService hands every call through
 * to the map it has loaded.
 */
public interface CacheSession {

	interface Listener {
		void onStatusChanged(String uri, CacheState state);
	}

	/** The item for the uri, or CacheItem.empty(), never null. */
	CacheItem getItem(String uri);

	/** The absolute folder that downloaded files go to. */
	String getCacheFolder();

	/** At most one listener; null clears it. */
	void setListener(Listener listener);

	void setProgress(String uri, int progress);

	void setProgressAndStatus(String uri, int progress, CacheState status);

	/** Adds the uri if it is missing and tells the listener. */
	void setStatus(String uri, CacheState status);

	void setFilePath(String uri, String filePath);

	void setDownloaded(String uri, boolean isDownloaded);

	boolean contains(String uri);

	/** The uri is held and its file is downloaded. */
	boolean isCached(String uri);

	/** NONE for a uri the cache does not hold. */
	CacheState getStatus(String uri);

	/** "" when there is none, never null. */
	String getFilePath(String uri);

	String getFileName(String uri);

	/** A path under getCacheFolder() for the uri's file. */
	String createFilePath(String uri);
}
