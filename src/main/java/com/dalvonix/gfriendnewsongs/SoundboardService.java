/*
 * A concrete audio service that turns intents carrying fixed action strings into playback calls on
 * its AudioService base. onStartCommand sends each recognised action to play, pause, skip, stop,
 * rewind, URL playback or the conditional pause and play calls. It returns START_NOT_STICKY, so
 * the system does not recreate the service after killing it. When the player reports it is
 * prepared, the state becomes Playing, the notification shows the track title with a playing
 * label, and playback starts. Audio focus goes through the focus helper, with a cached
 * AudioFocusRequest on Android O and later and the music stream type before that.
 */
package com.dalvonix.gfriendnewsongs;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	@Override
	protected final void onStarted() {
	}

	@Override
	protected final void onStopped() {
	}

	@Override
	protected final void onCompleted() {
	}

	@Override
	protected final void onSourceChanged(String id, long duration) {
	}

	@Override
	protected final void onReset() {
	}

	@Override
	final int getPlayKind() {
		return 1;
	}

	@Override
	final int getSkipKind() {
		return 2;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		setPlaybackState(PlaybackState.Playing);
		setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ')');
		startPlayback();
	}

	@Override
	protected final void onError(String error) {
	}

	@Override
	public final String getPlayAction() {
		return "com.dalvonix.gfriendnewsongs.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.dalvonix.gfriendnewsongs.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.dalvonix.gfriendnewsongs.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.dalvonix.gfriendnewsongs.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.dalvonix.gfriendnewsongs.soundboard.action.REWIND";
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or an action not listed below, falls through with no playback call.
		if (intent != null) {
			String action = intent.getAction();

			if ("com.dalvonix.gfriendnewsongs.soundboard.action.PLAY".equals(action)) play(intent);
			else if ("com.dalvonix.gfriendnewsongs.soundboard.action.PAUSE".equals(action)) pause(true);
			else if ("com.dalvonix.gfriendnewsongs.soundboard.action.SKIP".equals(action)) skip();
			else if ("com.dalvonix.gfriendnewsongs.soundboard.action.STOP".equals(action)) stop();
			else if ("com.dalvonix.gfriendnewsongs.soundboard.action.REWIND".equals(action)) rewind();
			else if ("com.dalvonix.gfriendnewsongs.soundboard.action.URL".equals(action)) playUrl(intent);
			else if ("com.dalvonix.gfriendnewsongs.soundboard.action.PAUSE_IF_PLAYING".equals(action)) pauseIfPlaying();
			else if ("com.dalvonix.gfriendnewsongs.soundboard.action.PLAY_IF_PAUSED".equals(action)) playIfPaused(intent);
		}

		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind creates a new binder that wraps this service instance.
		return new ServiceBinder<>(this);
	}

	@Override
	final void play(Intent intent) {
		// restart from the beginning when a sound is already playing
		if (playbackState == PlaybackState.Playing && player != null && player.supports(PlayerControls.PlaybackCommand.SEEK_TO))
			player.seekTo(0);

		// The base play always runs; the seek only happens when the player is already Playing and
		// supports SEEK_TO, and otherwise nothing changes first.
		super.play(intent);
	}

	@Override
	final void requestFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// focusState moves to Focused only when the helper returns true; a false result leaves
			// it as it was, so a later call asks again. The null check on focusHelper runs before
			// buildFocusRequest, so the request is never built from this path without a helper.
			if(focusState != FocusState.Focused && focusHelper != null && focusHelper.requestFocus(buildFocusRequest()))
				focusState = FocusState.Focused;
		} else if(focusState != FocusState.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC))
			focusState = FocusState.Focused;
	}

	/**
	 * Cached so that requesting and abandoning focus on O and later pass the same request object;
	 * it is built lazily by buildFocusRequest.
	 */
	protected AudioFocusRequest focusRequest = null;

	@Override
	final AudioFocusRequest buildFocusRequest() {
		// Built only once: it accepts delayed focus gain, asks to pause rather than duck, and
		// sends focus changes to the focusHelper present at that first build.
		if (focusRequest == null) {
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					                                               .setAudioAttributes(getAudioAttributes())
					                                               .setAcceptsDelayedFocusGain(true)
					                                               .setWillPauseWhenDucked(true)
					                                               .setOnAudioFocusChangeListener(focusHelper)
					                                               .build();
		}

		return focusRequest;
	}

	@Override
	final void releaseFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Abandons with the same cached request that was used to gain focus; focusState
			// returns to NoFocus only when the helper reports success.
			if (focusState == FocusState.Focused && focusHelper != null && focusHelper.abandonFocus(buildFocusRequest()))
				focusState = FocusState.NoFocus;
		} else if (focusState == FocusState.Focused && focusHelper != null && focusHelper.abandonFocus())
			focusState = FocusState.NoFocus;
	}
}
