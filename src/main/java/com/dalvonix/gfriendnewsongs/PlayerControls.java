package com.dalvonix.gfriendnewsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;

/**
 * One source played by a MediaPlayer for an AudioService. It reports prepared, completion and
 * errors to the service and knows which commands its source allows: a live stream cannot seek.
 */
class PlayerControls {
	enum PlaybackCommand {
		SEEK_TO
	}

	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final boolean live;
	private boolean prepared = false;

	PlayerControls(final AudioService service, boolean live) {
		this.live = live;
		mediaPlayer.setAudioAttributes(service.getAudioAttributes());
		// Keeps the CPU running while the screen is off.
		mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				service.onPrepared(mp);
			}
		});
		mediaPlayer.setOnCompletionListener(service);
		mediaPlayer.setOnErrorListener(service);
	}

	// A remote file or a live stream.
	void open(String url) throws IOException {
		mediaPlayer.setDataSource(url);
		mediaPlayer.prepareAsync();
	}

	// A bundled asset.
	void open(AssetFileDescriptor descriptor) throws IOException {
		mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		descriptor.close();
		mediaPlayer.prepareAsync();
	}

	boolean supports(PlaybackCommand command) {
		return command == PlaybackCommand.SEEK_TO && prepared && !live;
	}

	void start() {
		mediaPlayer.start();
	}

	void pause() {
		mediaPlayer.pause();
	}

	void seekTo(int position) {
		mediaPlayer.seekTo(position);
	}

	// In ms; -1 before the source is prepared.
	int getCurrentPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : -1;
	}

	// In ms; -1 when unknown, as for a live stream.
	int getDuration() {
		if (!prepared || live)
			return -1;
		int duration = mediaPlayer.getDuration();
		return duration > 0 ? duration : -1;
	}

	void release() {
		prepared = false;
		mediaPlayer.release();
	}
}
