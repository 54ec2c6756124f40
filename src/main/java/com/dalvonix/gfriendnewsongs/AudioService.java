package com.dalvonix.gfriendnewsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The player the audio screens bind and command. It plays the playlist handed over by
 * setPlaylist: bundled assets, remote files and live streams. Each change is broadcast with
 * CATEGORY_DEFAULT, and while a track is loaded the service runs in the foreground with a
 * notification showing the now-playing text. SoundboardService extends it.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	enum FocusState {
		Focused, NoFocus
	}

	private static final String ACTION_PLAY = "com.dalvonix.gfriendnewsongs.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.dalvonix.gfriendnewsongs.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.dalvonix.gfriendnewsongs.audio.action.STOP";
	private static final String ACTION_SKIP = "com.dalvonix.gfriendnewsongs.audio.action.SKIP";
	private static final String ACTION_REWIND = "com.dalvonix.gfriendnewsongs.audio.action.REWIND";
	private static final String ACTION_URL = "com.dalvonix.gfriendnewsongs.audio.action.URL";
	private static final String ACTION_PAUSE_IF_PLAYING = "com.dalvonix.gfriendnewsongs.audio.action.PAUSE_IF_PLAYING";
	private static final String ACTION_PLAY_IF_PAUSED = "com.dalvonix.gfriendnewsongs.audio.action.PLAY_IF_PAUSED";
	private static final String BROADCAST_STATE_CHANGED = "com.dalvonix.gfriendnewsongs.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.dalvonix.gfriendnewsongs.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dalvonix.gfriendnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.dalvonix.gfriendnewsongs.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.dalvonix.gfriendnewsongs.broadcast.ERROR";
	private static final String EXTRA_TRACK_INDEX = "com.dalvonix.gfriendnewsongs.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.dalvonix.gfriendnewsongs.extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = "com.dalvonix.gfriendnewsongs.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.dalvonix.gfriendnewsongs.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.dalvonix.gfriendnewsongs.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.dalvonix.gfriendnewsongs.extra.ERROR_MESSAGE";
	private static final String NOTIFICATION_CHANNEL = "com.dalvonix.gfriendnewsongs.audio";
	private static final int NOTIFICATION_ID = 1;

	// The cache sync tasks of the screens read the state from a worker thread.
	volatile PlaybackState playbackState = PlaybackState.Stopped;
	volatile PlayerControls player = null;
	FocusState focusState = FocusState.NoFocus;
	AudioFocusHelper focusHelper = null;
	// The track that PLAY starts when its intent names none.
	int startIndex = 0;

	private volatile Playlist playlist = null;
	private volatile AudioItem currentItem = null;
	private volatile boolean streaming = false;
	private boolean playOnLoad = false;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private String nowPlayingText = "";
	private boolean foreground = false;
	private AudioFocusRequest focusRequest = null;
	private final Handler handler = new Handler();

	// While a track plays, its position is broadcast once a second.
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (player != null && playbackState == PlaybackState.Playing) {
				broadcastPosition(player.getCurrentPosition());
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		focusHelper = new AudioFocusHelper(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// START only brings the service up for binding. Unknown actions and a null intent are ignored.
			if (ACTION_PLAY.equals(action)) play(intent);
			else if (ACTION_PAUSE.equals(action)) pause(true);
			else if (ACTION_SKIP.equals(action)) skip();
			else if (ACTION_STOP.equals(action)) stop();
			else if (ACTION_REWIND.equals(action)) rewind();
			else if (ACTION_URL.equals(action)) playUrl(intent);
			else if (ACTION_PAUSE_IF_PLAYING.equals(action)) pauseIfPlaying();
			else if (ACTION_PLAY_IF_PAUSED.equals(action)) playIfPaused(intent);
		}
		return START_NOT_STICKY;
	}

	// Binding never acts on the intent: the screens bind with a START intent or the PLAY intent they
	// just sent.
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
		releaseFocus();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getSkipAction() {
		return ACTION_SKIP;
	}

	public String getRewindAction() {
		return ACTION_REWIND;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Hands a playlist (or null) to the service. The current track keeps playing; a playlist is
	 * started here only when play-on-load is set.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playOnLoad && playlist != null) {
			AudioItem item = playlist.getItem(startIndex);
			if (item != null) {
				playlist.setCurrentIndex(startIndex);
				playItem(item);
			}
		}
	}

	public void setPlayOnLoad(boolean playOnLoad) {
		this.playOnLoad = playOnLoad;
	}

	public PlaybackState getState() {
		return playbackState;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	// The text last broadcast as NOW_PLAYING_TEXT; empty when nothing plays.
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public boolean hasTrack() {
		return player != null;
	}

	public int getCurrentPosition() {
		return player != null ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return player != null ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	// Nothing would be interrupted by starting another track.
	public boolean isIdle() {
		return playbackState == PlaybackState.Stopped || !hasTrack();
	}

	// The current track comes over the network rather than from the app's assets.
	public boolean isStreaming() {
		return streaming;
	}

	public void seekTo(int position) {
		if (player != null && player.supports(PlayerControls.PlaybackCommand.SEEK_TO)) {
			player.seekTo(position);
			broadcastPosition(position);
		}
	}

	// The running playback follows the new mode at once.
	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Plays the track TRACK_INDEX of the playlist, or the start track when the list has no current
	 * one (-1). The track that is already current resumes when paused and keeps going when
	 * playing or preparing.
	 */
	void play(Intent intent) {
		Playlist list = playlist;
		if (list == null)
			return;
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
		if (index == -1)
			index = startIndex;
		AudioItem item = list.getItem(index);
		if (item == null)
			return;
		if (player != null && item.isSameAs(currentItem)) {
			if (playbackState == PlaybackState.Paused) {
				resume();
				return;
			}
			if (playbackState != PlaybackState.Stopped)
				return;
		}
		list.setCurrentIndex(index);
		playItem(item);
	}

	// The flag also gives up audio focus; a pause for a short focus loss keeps it.
	void pause(boolean releaseFocus) {
		if (player != null && playbackState == PlaybackState.Playing) {
			player.pause();
			setPlaybackState(PlaybackState.Paused);
			onStopped();
			if (releaseFocus)
				releaseFocus();
		}
	}

	// Plays the next track by the list's shuffle order; past the end the list's repeat mode decides.
	// While stopped, skip and rewind only move the list's selection.
	void skip() {
		Playlist list = playlist;
		if (list == null)
			return;
		list.next(Playlist.AdvanceReason.MANUAL);
		playCurrentOrStop(list);
	}

	// Plays the previous track by the list's shuffle order.
	void rewind() {
		Playlist list = playlist;
		if (list == null)
			return;
		list.previous();
		playCurrentOrStop(list);
	}

	void stop() {
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
		setNotificationText("");
		releaseFocus();
		onStopped();
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
		stopSelf();
	}

	// Plays the playlist's track whose url the intent's data names.
	void playUrl(Intent intent) {
		Playlist list = playlist;
		String url = intent.getDataString();
		if (list == null || url == null)
			return;
		int index = list.indexOfUri(url);
		if (index != -1) {
			list.setCurrentIndex(index);
			playItem(list.getItem(index));
		}
	}

	void pauseIfPlaying() {
		if (playbackState == PlaybackState.Playing)
			pause(false);
	}

	void playIfPaused(Intent intent) {
		if (player != null && playbackState == PlaybackState.Paused)
			resume();
	}

	private void resume() {
		setPlaybackState(PlaybackState.Playing);
		startPlayback();
	}

	// Stopped, the state is broadcast again so that the screens redraw the selected row.
	private void playCurrentOrStop(Playlist list) {
		AudioItem item = list.getCurrentItem();
		if (playbackState == PlaybackState.Stopped)
			setPlaybackState(PlaybackState.Stopped);
		else if (item != null)
			playItem(item);
		else
			stop();
	}

	/**
	 * The new item and its text are in place before Preparing is broadcast, so the screens read
	 * the new track. An asset is opened from the list's asset folder.
	 */
	private void playItem(AudioItem item) {
		releasePlayer();
		currentItem = item;
		streaming = !item.isAsset();
		setNotificationText(getTrackTitle());
		setPlaybackState(PlaybackState.Preparing);
		player = new PlayerControls(this, item.streamInfo.isLive());
		try {
			if (item.isAsset()) {
				Playlist list = playlist;
				String folder = list != null ? list.folder : null;
				String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
				player.open(getAssets().openFd(path));
			} else {
				player.open(item.url);
			}
		} catch (IOException e) {
			failPlayback();
		}
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
			onReset();
		}
	}

	/**
	 * The player is stopped first, so the screens clear the title before the ERROR broadcast
	 * puts the message there.
	 */
	private void failPlayback() {
		String message = getString(R.string.unable_to_play, getTrackTitle());
		stop();
		onError(message);
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		failPlayback();
		return true;
	}

	/**
	 * The completion hook may move on to another track. When it does not, playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		PlayerControls completed = player;
		onCompleted();
		if (player == completed)
			stop();
	}

	public void onPrepared(MediaPlayer mediaPlayer) {
		onSourceChanged(currentItem.url, getDuration());
		setPlaybackState(PlaybackState.Playing);
		setNotificationText(getTrackTitle());
		startPlayback();
	}

	// Starts the prepared player in the foreground with audio focus.
	void startPlayback() {
		requestFocus();
		if (!foreground) {
			startForeground(NOTIFICATION_ID, buildNotification());
			foreground = true;
		}
		player.start();
		onStarted();
	}

	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, getPlayKind());
		sendBroadcast(intent);
	}

	void setNotificationText(String text) {
		nowPlayingText = text;
		Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		sendBroadcast(intent);
		if (foreground)
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
	}

	// The current item's title, or its url when it has none.
	String getTrackTitle() {
		AudioItem item = currentItem;
		if (item == null)
			return "";
		return item.title != null && item.title.length() > 0 ? item.title : item.url;
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	private Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setOngoing(true)
				.build();
	}

	private Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		// The screens' filters list CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void broadcastPosition(int position) {
		Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		sendBroadcast(intent);
	}

	// Playback runs: the position is broadcast while it plays.
	protected void onStarted() {
		handler.removeCallbacks(positionUpdater);
		handler.postDelayed(positionUpdater, 1000);
	}

	// Playback paused or stopped.
	protected void onStopped() {
		handler.removeCallbacks(positionUpdater);
	}

	// A track ended: the list's repeat mode picks the same track, the next one or none.
	protected void onCompleted() {
		Playlist list = playlist;
		if (list == null)
			return;
		list.next(Playlist.AdvanceReason.AUTOMATIC);
		AudioItem item = list.getCurrentItem();
		if (item != null)
			playItem(item);
	}

	// A source is prepared: id is its url, duration in ms (-1 when unknown).
	protected void onSourceChanged(String id, long duration) {
		Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
		Playlist list = playlist;
		intent.putExtra(EXTRA_TRACK_INDEX, list != null ? list.getCurrentIndex() : -1);
		intent.putExtra(EXTRA_PLAYER_TYPE, getSkipKind());
		sendBroadcast(intent);
	}

	// The player was released: its position is gone.
	protected void onReset() {
		broadcastPosition(0);
	}

	protected void onError(String error) {
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, error);
		sendBroadcast(intent);
	}

	// The PLAYER_TYPE that STATE_CHANGED carries: 0, as the screens send it.
	int getPlayKind() {
		return 0;
	}

	// The PLAYER_TYPE that TRACK_CHANGED carries.
	int getSkipKind() {
		return 0;
	}

	void requestFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusState != FocusState.Focused && focusHelper != null && focusHelper.requestFocus(buildFocusRequest()))
				focusState = FocusState.Focused;
		} else if (focusState != FocusState.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC))
			focusState = FocusState.Focused;
	}

	// Built once, so releasing passes the request that was used to ask.
	AudioFocusRequest buildFocusRequest() {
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

	void releaseFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusState == FocusState.Focused && focusHelper != null && focusHelper.abandonFocus(buildFocusRequest()))
				focusState = FocusState.NoFocus;
		} else if (focusState == FocusState.Focused && focusHelper != null && focusHelper.abandonFocus())
			focusState = FocusState.NoFocus;
	}
}
