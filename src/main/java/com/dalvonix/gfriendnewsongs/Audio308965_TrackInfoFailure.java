/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast; no info dialog
 * follows.
 */
package com.dalvonix.gfriendnewsongs;

import android.widget.Toast;

final class Audio308965_TrackInfoFailure implements Runnable {
    final Audio308965 audio;

    Audio308965_TrackInfoFailure(Audio308965 activity) {
        this.audio = activity;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
