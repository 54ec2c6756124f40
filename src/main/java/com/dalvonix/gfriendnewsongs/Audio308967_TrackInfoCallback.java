/*
 * Fills the activity's track-info fields and swaps dialog 3 for dialog 2 to show them. Title and
 * description always come from the item, artist, album and year from the TrackInfo or empty when
 * it is null, and the stream field is cleared.
 */
package com.dalvonix.gfriendnewsongs;

final class Audio308967_TrackInfoCallback implements TrackInfoCallback {
	
	private final Audio308967 activity;
	private final AudioItem item;

	Audio308967_TrackInfoCallback(Audio308967 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		if (ti != null) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
}
