package com.dalvonix.gfriendnewsongs;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for an AudioService and pauses or resumes it when focus
 * moves. A pause caused by a short loss is resumed when focus comes back; a lasting loss is not.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	private final AudioService service;
	private final AudioManager audioManager;
	private boolean resumeOnGain = false;

	AudioFocusHelper(AudioService service) {
		this.service = service;
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	// API 26 and newer.
	boolean requestFocus(AudioFocusRequest request) {
		return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	// Older versions ask by stream type for lasting focus.
	boolean requestFocus(int streamType) {
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus(AudioFocusRequest request) {
		return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus() {
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			// Also the late answer to a delayed request.
			case AudioManager.AUDIOFOCUS_GAIN:
				service.focusState = AudioService.FocusState.Focused;
				if (resumeOnGain) {
					resumeOnGain = false;
					service.playIfPaused(null);
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				service.focusState = AudioService.FocusState.NoFocus;
				resumeOnGain = false;
				service.pauseIfPlaying();
				break;
			// The focus request says the player pauses rather than ducks.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (service.isPlaying()) {
					resumeOnGain = true;
					service.pauseIfPlaying();
				}
				break;
			default:
				break;
		}
	}
}
