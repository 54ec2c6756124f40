/*
 * Removes dialog 3 of the activity and shows a long toast with the message that the track info
 * could not be fetched.
 */
package com.dalvonix.gfriendnewsongs;

import android.widget.Toast;

final class Audio308967_TrackInfoFailure implements Runnable {
	private final Audio308967 activity;

	Audio308967_TrackInfoFailure(Audio308967 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
