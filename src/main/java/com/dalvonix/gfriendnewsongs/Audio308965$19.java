package com.dalvonix.gfriendnewsongs;

import android.widget.Toast;

final class Audio308965$19 implements Runnable {
    final Audio308965 audio;

    Audio308965$19(Audio308965 audio308965) {
        this.audio = audio308965;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
