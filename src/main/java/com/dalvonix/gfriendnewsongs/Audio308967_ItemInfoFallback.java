/*
 * Runnable that replaces dialog 3 with dialog 2 for one audio item, after resetting the activity's
 * track info and blanking artist, album, year and shoutcast.
 */
package com.dalvonix.gfriendnewsongs;

final class Audio308967_ItemInfoFallback implements Runnable {

	private final Audio308967 activity;
	private final AudioItem item;

	Audio308967_ItemInfoFallback(Audio308967 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// The reset comes before the assignments below, so they decide what dialog 2 shows.
		activity.resetTrackInfo();
		// Only the item's title and description are filled in.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
}
