/*
 * Runnable that takes down dialog 3, resets the activity's track info and opens dialog 2 with the
 * item's title and description, while artist, album, year and shoutcast are blanked.
 */
package com.dalvonix.gfriendnewsongs;

/**
 * Fallback path: dialog 2 shows only the item's title and description.
 */
final class Audio308965_ItemInfoFallback implements Runnable {
    final Audio308965 audio;
    final AudioItem audioItem;

    Audio308965_ItemInfoFallback(Audio308965 activity, AudioItem audioItem) {
        this.audio = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // removeDialog drops the saved dialog 3, so a later showDialog(3) builds it afresh.
        this.audio.removeDialog(3);
        Audio308965.resetTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.audioItem.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.audioItem.description;
        Audio308965.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
