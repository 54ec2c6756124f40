package com.dalvonix.gfriendnewsongs;

/**
 * State of a playlist manager, kept by name in its preferences and in its broadcasts.
 * LOADING ends in FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING; EXPANDING in EXPANDED,
 * ERROR_EXPANDING or CANCELLED_EXPANDING; SAVING in SAVED or ERROR_SAVING. UNKNOWN: nothing stored yet.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
