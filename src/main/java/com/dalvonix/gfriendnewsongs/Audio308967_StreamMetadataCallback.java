package com.dalvonix.gfriendnewsongs;

final class Audio308967_StreamMetadataCallback implements MetadataFetchTask.Callback {

	private final Audio308967 activity;
	private final AudioItem item;

	Audio308967_StreamMetadataCallback(Audio308967 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int error) {
		// Only codes -3 and -1 (no stats page there) keep the stream URL in lastBadHtml, so it is
		// not asked again. Every code shows the info without stats.
		switch (error) {
			case -3 :
			case -1 : {
				activity.lastBadHtml = html;
			}
			default : {
			}
		}
		activity.showTrackInfo(item, TrackMetadata.empty());
	}

}
