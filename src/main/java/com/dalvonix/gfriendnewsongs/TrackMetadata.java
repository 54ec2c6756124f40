package com.dalvonix.gfriendnewsongs;

/**
 * The numbers and song title of a live stream's SHOUTcast-style stats page (7.html).
 */
public class TrackMetadata {

	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** The stream status: 1 while the source is connected, 0 when not. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	public TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/**
	 * The shared "no metadata" instance; callers compare with it by identity.
	 */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	/** Never null; empty when the server names no song. */
	public String getSongTitle() {
		return songTitle;
	}
}
