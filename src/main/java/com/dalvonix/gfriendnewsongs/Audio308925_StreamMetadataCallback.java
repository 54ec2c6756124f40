package com.dalvonix.gfriendnewsongs;

/**
 * Metadata is passed to the track info dialog. Only error codes -3 and -1 keep their URL.
 */
final class Audio308925_StreamMetadataCallback implements MetadataFetchTask.Callback {
    final Audio308925 audio;
    final AudioItem audioItem;

    Audio308925_StreamMetadataCallback(Audio308925 activity, AudioItem audioItem) {
        this.audio = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.audio.showTrackInfo(this.audioItem, metadata);
    }

    @Override
    public final void onError(String html, int error) {
        // Every error shows the dialog without stats. Codes -3 and -1 (not a stats page) also store
        // the stream URL in lastBadHtml, so the next request for it skips the fetch.
        this.audio.showTrackInfo(this.audioItem, TrackMetadata.empty());
        switch (error) {
            case -3:
            case -1:
                this.audio.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
