package com.dalvonix.gfriendnewsongs;

final class Audio308967$16 implements HtmlTrackInfoTask.Callback {

	private final Audio308967 activity;
	private final AudioItem item;

	Audio308967$16(Audio308967 audio308967, AudioItem item) {
		this.activity = audio308967;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int error) {
		// Only codes -3 and -1 keep the page in lastBadHtml. Every other code is ignored.
		switch (error) {
			case -3 :
			case -1 : {
				activity.lastBadHtml = html;
			}
			default : {
			}
		}
	}

}
