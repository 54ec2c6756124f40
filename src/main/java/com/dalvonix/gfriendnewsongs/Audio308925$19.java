package com.dalvonix.gfriendnewsongs;

import android.widget.Toast;

final class Audio308925$19 implements Runnable {
    final Audio308925 audio;

    Audio308925$19(Audio308925 audio308925) {
        this.audio = audio308925;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
