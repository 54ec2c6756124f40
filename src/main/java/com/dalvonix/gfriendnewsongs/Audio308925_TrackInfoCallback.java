/*
 * Fills the activity's track info fields from the AudioItem and an optional TrackInfo, then
 * removes dialog 3 and opens dialog 2 to show them.
 */
package com.dalvonix.gfriendnewsongs;

final class Audio308925_TrackInfoCallback implements TrackInfoCallback {
    final Audio308925 audio;
    final AudioItem audioItem;

    Audio308925_TrackInfoCallback(Audio308925 activity, AudioItem audioItem) {
        this.audio = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio308925.resetTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.audioItem.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // This path never supplies a Shoutcast value, so that field is always cleared.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.audioItem.description;
        Audio308925.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
