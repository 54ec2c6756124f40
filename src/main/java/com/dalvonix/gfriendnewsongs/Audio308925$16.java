package com.dalvonix.gfriendnewsongs;

/**
 * Metadata is passed to the track info dialog. Only error codes -3 and -1 keep their HTML.
 */
final class Audio308925$16 implements StreamMetadataLoader.Callback {
    final Audio308925 audio;
    final AudioItem audioItem;

    Audio308925$16(Audio308925 audio308925, AudioItem audioItem) {
        this.audio = audio308925;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        Audio308925.showTrackInfoDialog(this.audio, this.audioItem, metadata);
    }

    @Override
    public final void onError(String html, int error) {
        // Error codes -3 and -1 store the HTML in lastBadHtml; every other code is dropped without
        // effect.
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
