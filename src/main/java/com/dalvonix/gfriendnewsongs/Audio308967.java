/*
 * Shows one fixed or loadable list of audio tracks with play, pause, seek, shuffle and repeat
 * controls, and lets the user share tracks, set them as system sounds, cache them and view their
 * details. Playback runs in AudioService and downloads run in AudioCacheService; both are bound in
 * onStart and released in onStop. A playlist either comes from resource arrays or is loaded and
 * expanded by Audio308967_PlaylistManager, which answers through broadcasts that install the list
 * and hand it to the player. Player broadcasts then drive the seek bar, times, title and buttons,
 * but only while the player holds this same list. Shuffle and repeat choices persist in a shared
 * preferences file, while scroll position and dialog state survive through activity preferences
 * and the saved-instance bundle.
 */
package com.dalvonix.gfriendnewsongs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control button, and as the track-selection and
 * context-menu listener for the adapter's rows, so taps and long-presses on tracks all come back
 * into this class.
 */
public class Audio308967 extends AndromoActivity implements
		View.OnClickListener, TrackListAdapter.TrackSelectionListener, TrackListAdapter.TrackContextMenuListener {

	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable asks it with
	 * the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean firstLaunch = true;

	// For ringtone permissions and modify system settings permission.
	private int pendingRequestCode = -1;
	/**
	 * -1 in either field means no request is pending. pendingIndex carries the track index; the
	 * sound type comes from pendingRequestCode (1 ringtone, 2 notification, 3 alarm).
	 */
	private int pendingIndex = -1;

	// The track list and its associated layout manager
	protected RecyclerView trackList;
	/**
	 * Also used by savePlaybackState to record the first fully visible row, by refreshTrackList to
	 * scroll back to that row, and by the go-to-current-track menu action.
	 */
	protected LinearLayoutManager layoutManager;

	// The playlist shown in the track list
	private Playlist playlist;

	// Audio services
	private AudioService audioService;

	private CacheSession cacheHelper;
	/**
	 * Null until the cache connection reports in. Most cache menu actions then fall back to
	 * starting AudioCacheService with an intent; the cancel action has no such fallback.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Set and cleared only by the cache connection callbacks; the binding itself is governed by
	 * serviceBound and serviceBinding.
	 */
	private boolean cacheServiceBound;

	// Refresh menu item, if present
	private MenuItem refreshItem;

	// Playback control views
	private SeekBar seekBar;
	/**
	 * These views are looked up lazily on first use. onStop nulls trackTitleText and the seek bar,
	 * so later updates find them again in the current layout.
	 */
	private TextView currentTimeText, totalTimeText, trackTitleText;
	private ImageButton playButton, pauseButton;
	/**
	 * Holds the palette color last given to onToolbarSwatchReady; the same color is painted behind
	 * the music controls.
	 */
	private int toolbarColor;

	// The status message when nothing is playing, ie the previous now-playing
	// message from the player service
	private String statusText;

	/**
	 * Stays -1 until onCreate resolves it through ThemeHelper; the share actions pass it to
	 * ThemeHelper.getAppName when no track text is available.
	 */
	int appNameIndex = -1;

	// Toast for displaying status messages
	private Toast toast = null;

	// Colors
	private int selectedColor = 0xdfffffff, unselectedColor = 0xdfffffff;

	// Player type
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created when the cache service connects and cancelled and cleared in onStop, so no check
	 * runs against a cache service that is being unbound.
	 */
	private CacheCheckTask cacheCheckTask;

	// Audio service connections
	private boolean serviceBound = false;
	/**
	 * True from the moment bindService is called, so onStart does not bind a second time while a
	 * connection is still pending. onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;

	// Context menu entries
	private boolean ringtoneMenuEnabled = true;
	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and whether a chosen entry
	 * acts; shareActionEnabled instead decides whether the toolbar share item is pinned as an
	 * action or removed.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	// AudioCacheService receiver subclass
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// AudioService receiver subclass
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Every broadcast is ignored unless the bound player holds the same playlist this
			// screen shows, so playback of another list never moves these controls.
			if (isPlayingThisPlaylist()) {
				if ("com.dalvonix.gfriendnewsongs.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent
							.getStringExtra("com.dalvonix.gfriendnewsongs.extra.STATE");

					// The STATE extra carries the name of a PlaybackState constant; valueOf maps
					// it back, and a name outside the enum would throw IllegalArgumentException.
					switch (AudioService.PlaybackState.valueOf(stateString)) {
					// A track about to start: the title comes from the player, the pause button
					// shows, blinking stops and both the bar and the time reset to zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// The seek bar may have been nulled by onStop, so it is looked up again. The
					// title is blanked only when it holds real track text, not the no-track
					// string; for example "Song A" becomes "" while "no track" stays.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null
								&& !statusText
										.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// updateSeekBar resets the range and times and, because the player is playing,
					// schedules progressUpdater again.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// The play button returns and the current time starts blinking until the next
					// Preparing or Playing state.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
					}

					// Rows are rebound after every state change, whichever case ran, so each row
					// redraws for the new state.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.dalvonix.gfriendnewsongs.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						// Position is in the same units as the seek bar's range, which
						// updateSeekBar sets from the player's duration; a missing extra counts as
						// 0.
						int position = intent.getIntExtra(
								"com.dalvonix.gfriendnewsongs.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.dalvonix.gfriendnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String nowPlayingText = intent
							.getStringExtra("com.dalvonix.gfriendnewsongs.extra.NOW_PLAYING_TEXT");
					// Missing or empty text becomes the no-track string. Otherwise, when the
					// player is stopped and a real title is already shown, the new text is
					// replaced by "" so a stopped player keeps a blank title.
					if (nowPlayingText == null
							|| nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (audioService != null
								&& audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.dalvonix.gfriendnewsongs.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.dalvonix.gfriendnewsongs.broadcast.ERROR".equals(action)) {
					// A missing message leaves the title as it was; any error text replaces it.
					String errorText = intent
							.getStringExtra("com.dalvonix.gfriendnewsongs.extra.ERROR_MESSAGE");
					if (errorText != null)
						setTrackTitle(errorText);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalvonix.gfriendnewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dalvonix.gfriendnewsongs.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives results from Audio308967_PlaylistManager. The loaded or expanded playlist itself is
	 * read from the manager's static current slot, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalvonix.gfriendnewsongs.Audio308967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Now that the playlist is fully loaded, update the original
				// playlist and the adapter
				boolean playlistIsPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
								.isSameAs(playlist));

				// playlistIsPlaying was computed against the old playlist field before it is
				// replaced, and is also true when the player holds no playlist at all. The shuffle
				// and repeat preferences override whatever the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// A null current slot means the manager has nothing to hand over, and the whole
				// update is skipped.
				Playlist savedPlaylist = Audio308967_PlaylistManager.getCurrent();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The sync runs before the list is redrawn, so the player's current track
					// index is already copied into the new list when rows bind.
					syncServicePlaylist(playlist);

					refreshTrackList();

					updateIndicators();

					// Save the playlist with the new flags
					savePlaylist();

					// If we were playing this playlist, update the global (service)
					// playlist
					if (playlistIsPlaying) {
						// Passes the new object even though syncServicePlaylist may already have
						// done so, and resets startIndex to 0 as every hand-over in this class
						// does.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Need to update time total/current
					updateSeekBar();

					// The progress reset above stops any blink, so a paused player that still
					// holds this list needs blinking started again.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			} else if ("com.dalvonix.gfriendnewsongs.Audio308967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file was found, so the list is rebuilt from the resource arrays;
				// expandPlaylist also shows the refresh spinner.
				expandPlaylist();
			} else if ("com.dalvonix.gfriendnewsongs.Audio308967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Now that the playlist is fully expanded, update the original
				// playlist and the adapter
				boolean playlistIsPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
								.isSameAs(playlist));

				// Mirrors the loaded branch, but does not save here, because expandPlaylist
				// already asked the manager to save after expanding. It also does not refresh the
				// seek bar.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio308967_PlaylistManager.getCurrent();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					updateIndicators();

					// If we were playing this playlist, update the global (service)
					// playlist
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when the manager's slot was empty, so a finished
				// expansion never leaves it spinning.
				hideRefreshIndicator();
			} else if ("com.dalvonix.gfriendnewsongs.Audio308967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dalvonix.gfriendnewsongs.Audio308967.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra uses the generic PlaylistManager prefix, not this screen's
				// broadcast prefix, and is parsed back into a PlaylistStatus name.
				String statusString = intent
						.getStringExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);

					// Only a failed expansion changes the screen, by hiding the spinner; every
					// other error status is ignored here.
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshIndicator();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private boolean retainingInstance;

	/**
	 * playlistExpandable decides whether the list comes through the manager and is saved in
	 * onStop. refreshOnResume, when true, makes the next service connection or refreshTrackList
	 * play from the first track, and is then cleared.
	 */
	private boolean playlistExpandable, refreshOnResume;

	/**
	 * startProgressWhenReady remembers a spinner that was asked for before the refresh menu item
	 * existed. needRefreshAction keeps the refresh item in the menu; onCreate sets it for
	 * expandable lists. Both are saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	// Audio service connection
	private ServiceConnection serviceConnection = new ServiceConnection() {

		// The binder is a ServiceBinder whose reference yields the player. After the seek bar and
		// blink state are updated, the lists are reconciled: a non-empty player list that is the
		// same list replaces this screen's object so both share one current index; a missing or
		// empty one receives this screen's list with play-on-load off; a different non-empty list
		// is left alone.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// get service
			audioService = (AudioService) ((ServiceBinder) service).reference.get();

			serviceBound = true;

			updateSeekBar();

			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Update our copy of the playlist with the service playlist, or
			// hand our playlist to the service if it has none
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						// and update the UI
						TrackListAdapter adapter = (TrackListAdapter) trackList
								.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
				}
				// If there is a refresh pending after a playlist load, play the
				// new playlist from the first track
				if (refreshOnResume) {
					playTrackAt(0);
					refreshOnResume = false;
				}
			}

			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// Cache service connection
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// The cache service is switched to this screen's own cache file before the check task
		// starts, so the states the task reads and writes belong to this file.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// get service
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference
					.get();

			cacheServiceBound = true;

			audioCacheService.switchCache("Audio308967_cache.dat");

			// The track list's cache states are checked once the cache is there.
			cacheCheckTask = new CacheCheckTask();
			// The task reads the activity's fields from a background thread, so the reference must
			// be set before execute.
			cacheCheckTask.activity = Audio308967.this;
			cacheCheckTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheHelper = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		// Each tick flips the current time's visibility. Because blinkVisible starts false, the
		// first tick hides the time and sets the flag, and the second shows it again.
		@Override
		public final void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * stopBlinking forces the time visible but leaves this flag as it was, so a restarted blink
	 * may begin on either phase.
	 */
	private boolean blinkVisible = false;

	/**
	 * Filled by setTrackInfo, shown by onPrepareDialog for dialog 2, and written to the saved
	 * bundle so an open info dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
			trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Inflated each time dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;

	/**
	 * Created with no looper argument, so it posts to the thread that constructed the activity;
	 * fetch callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();

	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		// Reads the player's position, shows it, and posts itself again one second later only
		// while the player is playing, so it stops on its own after a pause or stop. A position of
		// -1 shows as 0:00.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int timeStamp = audioService.getCurrentPosition();
					if (timeStamp != -1) {
						seekBar.setProgress(timeStamp);
						setCurrentTime(TimeFormatter.format(timeStamp));
					} else {
						seekBar.setProgress(timeStamp);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * A non-null trackInfoItem means a fetch is in flight; it is saved as a parcelable so that,
	 * after recreation, the progress dialog and fetch can resume.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile, so a value written on one thread is seen by another; isNewHtml compares stream
	 * URLs against it, and it is saved across recreation.
	 */
	volatile String lastBadHtml;

	// Used to detect display rotations
	private int displayRotation = -1;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio308967_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Builds share text as the title followed by whichever of artist, album and year exist, in
	 * parentheses, plus the URL for remote items. For example, "Song" by "A" from "2001" with no
	 * album gives "Song (A, 2001)". With no title, only the URL or "" is used.
	 */
	private String describeTrack(AudioItem aItem) {
		String trackDescription;
		if (aItem != null) {
			trackDescription = aItem.title;
			if (trackDescription != null && trackDescription.length() > 0) {
				String artist = aItem.artist;
				String album = aItem.album;
				String year = aItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Commas go only between parts that exist, so artist and year alone read "A, 2001"
				// and year alone reads "2001".
				if (hasArtist || hasAlbum || hasYear) {
					String text = trackDescription + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum)
							text = text + ", " + album;
						if (hasYear)
							text = text + ", " + year;
					} else if (hasAlbum) {
						text = text + album;
						if (hasYear)
							text = text + ", " + year;
					} else if (hasYear) {
						text = text + year;
					}
					trackDescription = text + ")";
				}
				// A remote item's URL is appended after a space so the shared text links to the
				// stream.
				if (aItem.isRemote()) {
					if (trackDescription.length() > 0)
						trackDescription = trackDescription + " ";
					trackDescription = trackDescription + aItem.url;
				}
			} else {
				String uri = aItem.url;
				if (uri != null && uri.length() > 0)
					trackDescription = aItem.url;
				else
					trackDescription = "";
			}
		} else {
			trackDescription = "";
		}

		// Every result is wrapped in the listening_to format string, even an empty description.
		return getString(R.string.listening_to, trackDescription);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * 50 is the request code requestWriteSettingsPermission uses for the system settings screen.
	 * The result code is not consulted; the permission is rechecked directly, and a grant moves on
	 * to the storage step with the pending code and index.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50: returning from the modify system settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingIndex != -1) {
					requestStoragePermissionAndSet(pendingRequestCode,
							pendingIndex);
				}
			} else {
				pendingRequestCode = pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this screen's list to the player and starts at the list's current index, so a
	 * track picked with prev or next while idle is the one that plays. Prev and next send rewind
	 * or skip only while the player holds this list; otherwise they just move the local cursor and
	 * redraw.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.dalvonix.gfriendnewsongs.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dalvonix.gfriendnewsongs.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getRewindAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes, and setShuffleMode also
				// persists the choice and shows a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
				switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		// onCreateTrackContextMenu puts the track index in the item id and the action in the group id.
		int index = item.getItemId();
		// An item id of -1 carries no track and goes straight to the superclass. Inside the
		// switch, any group this screen does not handle returns the superclass result directly,
		// without setting handled.
		if (index != -1) {
			int menuType = item.getGroupId();
			switch (menuType) {
			// Groups 1 to 3 share one chain: write-settings permission, then storage permission,
			// then setTrackAsSound. The group id is reused as the request code so every later
			// callback knows which sound type to set.
			case 1: {
				if (ringtoneMenuEnabled) {
					if (canWriteSettings())
						requestStoragePermissionAndSet(1, index);
					else
						requestWriteSettingsPermission(1, index);
				}
				break;
			}
			case 2: {
				if (notificationMenuEnabled) {
					if (canWriteSettings())
						requestStoragePermissionAndSet(2, index);
					else
						requestWriteSettingsPermission(2, index);
				}
				break;
			}
			case 3: {
				if (alarmMenuEnabled) {
					if (canWriteSettings())
						requestStoragePermissionAndSet(3, index);
					else
						requestWriteSettingsPermission(3, index);
				}
				break;
			}
			// A missing playlist or item only shows a toast, so the share sheet opens only when
			// text was built.
			case 4: {
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							String shareText = describeTrack(trackItem);

							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										ThemeHelper.getAppName(this, appNameIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				break;
			}
			// Opening dialog 3 makes onPrepareDialog start the right fetch for trackInfoItem; the
			// result later replaces it with dialog 2.
			case 6: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						trackInfoItem = trackItem;
						showDialog(3);
					}
				}
				break;
			}
			// Live streams and items that are not cacheable are skipped. The bound cache service
			// is called directly; without it, AudioCacheService is started with the URI and
			// AUTOPLAY set to true, matching the last argument of the direct call.
			case 11:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isCacheable()
							&& !trackItem.streamInfo.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(trackItem.url, false, true);
						} else {
							Intent intent = new Intent(
									"com.dalvonix.gfriendnewsongs.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.dalvonix.gfriendnewsongs.extra.FROM_URI",
									trackItem.url);
							intent.putExtra(
									"com.dalvonix.gfriendnewsongs.extra.AUTOPLAY",
									true);
							startService(intent);
						}
					}
				}
				break;

			// Same as group 11, except that both paths pass false for autoplay.
			case 12: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isCacheable()
							&& !trackItem.streamInfo.isLive()) {
						if (audioCacheService != null)
							audioCacheService.download(trackItem.url, false,
									false);
						else {
							Intent intent = new Intent(
									"com.dalvonix.gfriendnewsongs.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.dalvonix.gfriendnewsongs.extra.FROM_URI",
									trackItem.url);
							intent.putExtra(
									"com.dalvonix.gfriendnewsongs.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancelling a download needs the bound cache service and does nothing without it.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.url);
					}
				}
				break;
			}
			// Deletes the cached copy, through the bound service when possible and otherwise by
			// starting the service with a DELETE intent.
			case 19: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(trackItem.url);
						else {
							Intent intent = new Intent(
									"com.dalvonix.gfriendnewsongs.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dalvonix.gfriendnewsongs.extra.FROM_URI",
									trackItem.url);
							startService(intent);
						}
					}
				}
				break;
			}
			// Both groups start the chosen track, through the same path as tapping a row.
			case 14:
			case 15: {
				playTrackAt(index);
				break;
			}
			// Acts only when the player holds this list and the chosen row is its current track;
			// otherwise nothing happens, though the item still counts as handled.
			case 16: {
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Same guard as pause: only the player's current track from this list can be stopped
			// from its row.
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Restarts a track from zero. For the playing track it seeks to 0 and clears any
			// cached progress; for another track only the cached progress is cleared, which needs
			// the cache service. Rows redraw only when one of these ran.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getUri(index), 0);
						changed = true;
					} else {
						changed = false;
					}

					if (changed) {
						RecyclerView.Adapter adapter = trackList
								.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Sets up in a fixed order: the control bar from its stub, button listeners, the recycler
	 * view, restored dialog and refresh state, then the playlist source, volume stream, ads,
	 * display rotation and toolbar colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio308967_activity_title);

		// The control bar lives in a ViewStub and is inflated once per layout; if inflation yields
		// no view, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);

		// The recycler view for the track list
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// Row changes never resize the recycler view itself, which lets it skip a full layout pass
		// when the adapter changes.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (appNameIndex == -1)
			appNameIndex = ThemeHelper
					.getAppNameId(this);

		// reshowTrackInfo is true when a fetch was in flight or the info dialog was open before
		// recreation.
		boolean reshowTrackInfo = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			reshowTrackInfo = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared on every creation, so a recreated screen does not auto-play the first track
		// unless something sets the flag again.
		refreshOnResume = false;
		// The manager is neither loading nor expanding. An expandable list is loaded from its saved
		// file, and a fixed one is built right here from the resource arrays.
		if(!Audio308967_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio308967_track_types, R.array.Audio308967_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// A saved file up to one day old is requested normally. While an info dialog is
				// being restored, 0 is passed as the maximum age instead.
				long maxAgeMillisWhenLoading = DateUtils.DAY_IN_MILLIS;
				if(!showingTrackInfo && !reshowTrackInfo)
					requestPlaylistLoad(maxAgeMillisWhenLoading);
				else
					requestPlaylistLoad(0);
			} else {
				// A fixed list is built from the four resource arrays under the same name that
				// expandPlaylist uses, with modes from preferences, and it is shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio308967/playlist_791898_679314_308967";
				Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, R.array.Audio308967_track_files,
						R.array.Audio308967_track_titles, R.array.Audio308967_track_descriptions,
						R.array.Audio308967_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshTrackList();
			}
		} else {
			// The manager is busy. On a fresh start the flags are computed here; after recreation
			// they were already restored from the bundle.
			if(savedInstanceState == null) {
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio308967_track_types, R.array.Audio308967_track_files);
			}

			// The manager is still expanding, so show the spinner, or defer it until the menu
			// exists.
			if(Audio308967_PlaylistManager.isExpanding(this))
				showRefreshIndicator();
		}

		// Hardware volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) (getSystemService(Context.WINDOW_SERVICE)))
		.getDefaultDisplay();
		if(display != null)
			displayRotation = display.getRotation();

		// -1 means no palette color yet, so colors come from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		// Dialog 2 shows the fetched track info, and dialog 3 is the progress shown while fetching
		// it. Closing dialog 2 clears showingTrackInfo, so it is not reshown after recreation.
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int id) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			dialog = builder.create();
			break;

		// Cancelling the progress dialog cancels the running fetch, forgets the item and removes
		// dialog 3 so it is built fresh next time. With no task running, the cancel changes
		// nothing.
		case 3: {
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;

			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dlg) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;

						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});

			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set, and a spinner deferred through
	 * startProgressWhenReady starts now that the item exists. The share item is pinned with its
	 * icon or removed, depending on shareActionEnabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {

			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem
				.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshIndicator();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any info fetch and drops the player reference; unbinding and receiver removal
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
	}

	/**
	 * Handled items set executed; the rest fall to the superclass. The shuffle cases leave
	 * executed false, so the superclass also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean executed = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			// The row of the track that the player holds from this list is scrolled into view.
			if (isPlayingThisPlaylist() && audioService.hasTrack() && layoutManager != null) {
				layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				executed = true;
				break;
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			executed = true;
			break;
		}
		case R.id.refresh: {
			// The scroll position is saved before expanding, so refreshTrackList can scroll back
			// to it when the expanded list arrives.
			savePlaybackState();
			expandPlaylist();
			executed = true;
			break;
		}
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				executed = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				executed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				executed = true;
			}
			break;
		case R.id.share: {
			// Share text prefers the player's now-playing text plus the stream URL for a remote
			// item; with no player track, it describes this list's current item; with neither, it
			// names the app.
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track)))
					shareText = getString(R.string.listening_to, trackTitle);
				AudioItem audioItem = audioService
						.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (shareText.length() > 0)
						shareText = shareText + " ";
					shareText = shareText + audioItem.url;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(playlist
							.getCurrentItem());
				}
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						ThemeHelper.getAppName(this, appNameIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			executed = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			executed = true;
			break;
		default:
			break;
		}

		return executed || super.onOptionsItemSelected(item);
	}

	/**
	 * Scroll position, playback state and current track are written on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Runs each time a dialog is shown. For dialog 2, each field's heading, divider and text are
	 * shown or hidden together, and an empty title reads as track_has_no_title. For dialog 3, the
	 * fetch matching the item's kind is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if(showingTrackInfo) {
				if(trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(titleText != null) {
						if(trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleText.setText(trackInfoTitle);
						else
							titleText.setText(getString(R.string.track_has_no_title));
					}
					View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if(artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if(artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if(artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if(artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if(artistLine != null)
							artistLine.setVisibility(View.GONE);
						if(artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
					View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if(albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if(albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if(albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if(albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if(albumLine != null)
							albumLine.setVisibility(View.GONE);
						if(albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
					View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if(yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if(yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if(yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if(yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if(yearLine != null)
							yearLine.setVisibility(View.GONE);
						if(yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if(shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if(shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if(shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if(shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if(shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if(shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if(descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if(descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if(descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// Scrolling is posted so it runs after the dialog has laid out its
							// text; an immediate scroll could be clamped to zero.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					} else {
						if(descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if(descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if(descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Reads the field into a local so the callbacks below keep this item even after the
			// field is cleared.
			final AudioItem trackInfoItem = this.trackInfoItem;
			if (trackInfoItem != null) {
				if (trackInfoItem.streamInfo.isLive()) {
					// A stream whose stats page failed last time shows the local
					// track info only; any other stream is fetched
					if (isNewHtml(trackInfoItem.url)) {
						this.trackInfoItem = trackInfoItem;

						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Audio308967_StreamMetadataCallback(this, trackInfoItem));
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(new String[] { trackInfoItem.url });
					} else {
						showTrackInfo(trackInfoItem, TrackMetadata.empty());
					}
				} else {
					this.trackInfoItem = trackInfoItem;

					TrackInfoCallback listener = new Audio308967_TrackInfoCallback(this, trackInfoItem);

					if (trackInfoItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;

						try {
							String assetName = trackInfoItem.url;
							String assetFolder = playlist.folder;
							// Asset path example: folder "music" and file "a.mp3" give
							// "music/a.mp3"; a null or empty folder leaves "a.mp3".
							String assetPath = assetFolder != null && !"".equals(assetFolder)
									? assetFolder + "/" + assetName : assetName;
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException ex) {
							// When the asset cannot be opened, the fetch state is cleared and a
							// fallback is posted that works from the item alone.
							ex.printStackTrace();
							trackInfoTask = null;
							this.trackInfoItem = null;

							if (handler != null)
								handler.post(new Audio308967_ItemInfoFallback(this, trackInfoItem));
						}
					} else {
						HtmlFetchTask task = new HtmlFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { trackInfoItem.url });
					}
				}
			} else if (handler != null) {
				// With no item to fetch, a failure handler is posted instead of starting any task.
				handler.post(new Audio308967_TrackInfoFailure(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens; an unexpected repeat mode falls into OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleModeMenu = item.getSubMenu();
			if (shuffleModeMenu != null) {
				MenuItem shuffleModeItem = shuffleModeMenu
						.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (shuffleModeItem != null)
					shuffleModeItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			int repeatModeId;
			SubMenu repeatModeMenu = item.getSubMenu();
			if (repeatModeMenu != null) {
				MenuItem repeatModeItem;
				switch (getRepeatMode()) {
				default:
				case OFF:
					repeatModeId = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				}
				repeatModeItem = repeatModeMenu.findItem(repeatModeId);
				if (repeatModeItem != null)
					repeatModeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Codes 1, 2 and 3 match the request codes set in onContextItemSelected.
		switch (requestCode) {
		case 1:
			// A grant continues with the pending index; a denial or an empty result array does
			// nothing more.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		// The pending values are cleared after every result, whatever the code, so an interrupted
		// request is never replayed.
		pendingRequestCode = -1;
		pendingIndex = -1;
	}

	/**
	 * Expandable lists only: ads refresh, then the manager's stored status decides whether to
	 * expand again (EXPANDED) or reload the saved file within one day (SAVED).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if(playlistExpandable) {
			AdHelper.refreshAds();
			PlaylistStatus status = Audio308967_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it is open; otherwise no offset is
	 * written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The player type is reread on each start. Both services are bound once with BIND_AUTO_CREATE,
	 * which creates them if needed, and each receiver is registered only if not already held,
	 * matching the unregistering in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences
		.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent(
					"com.dalvonix.gfriendnewsongs.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra(
					"com.dalvonix.gfriendnewsongs.extra.PLAYER_TYPE",
					0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.dalvonix.gfriendnewsongs.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dalvonix.gfriendnewsongs.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvonix.gfriendnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvonix.gfriendnewsongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvonix.gfriendnewsongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvonix.gfriendnewsongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			// The receiver is registered under the default category, so broadcasts must carry that
			// category to reach it.
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dalvonix.gfriendnewsongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvonix.gfriendnewsongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dalvonix.gfriendnewsongs.Audio308967.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvonix.gfriendnewsongs.Audio308967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvonix.gfriendnewsongs.Audio308967.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvonix.gfriendnewsongs.Audio308967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvonix.gfriendnewsongs.Audio308967.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is written out unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio308967_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancelled before the services are unbound, so the task stops touching the cache service.
		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		// A binding that is connected or still pending is released here, and both flags are reset
		// so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			unbindService(cacheServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);

			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);

			playlistManagerReceiver = null;
		}

		// Views are nulled so the next start looks them up again, and the spinner is hidden
		// because the manager receiver is gone.
		trackTitleText = null;
		seekBar = null;
		hideRefreshIndicator();
	}

	/**
	 * A palette color of -1 means none, so the previous background stays; the text color is passed
	 * on, where -1 again means theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int paletteColor, int textColor) {
		if(paletteColor != -1) {
			toolbarColor = paletteColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	// Updates the cache state of the playlist's items in the background
	final class CacheCheckTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and services
		 * from the background thread.
		 */
		Audio308967 activity;

		/**
		 * With the player bound, each item's cache entry is repaired: a stale downloaded flag is
		 * cleared, queued items download when auto-download is on, playing or streaming marks are
		 * stopped for tracks not playing, and the playing track is marked streaming, playing or
		 * paused. Without the player, only downloaded flags are repaired. Returns whether anything
		 * changed.
		 */
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean cacheChanged;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean allowCachePlaylist = CachePolicy
						.getShouldKeepCached();
				boolean automaticCache = CachePolicy
						.getShouldAutoDownload();

				if (activity.audioService != null) {
					boolean playlistIsPlaying = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());

					// When the player holds another list, a placeholder from AudioItem.empty() is
					// used for comparison in place of its current item.
					AudioItem playingTrack = playlistIsPlaying ? activity.audioService
							.getCurrentItem()
							: AudioItem
							.empty();

					int trackCount = activity.playlist.size();
					cacheChanged = false;
					// The loop checks isCancelled on each step so onStop can cut a long list
					// short.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							boolean isPlayingTrack = audioItem
									.isSameAs(playingTrack);

							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(uri);
								// The downloaded flag survives only when keep-cached is on and the
								// file exists; for example, keep-cached off clears it even when
								// the file is present.
								if (cacheItem.downloaded && !(allowCachePlaylist
										&& activity.cachedFileExists(uri))) {
									activity.audioCacheService.setDownloaded(uri, false);
									cacheChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								if (automaticCache
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.streamInfo.isLive()) {
										activity.audioCacheService
										.download(audioItem.url, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!playlistIsPlaying || !isPlayingTrack)) {
									activity.audioCacheService
									.setStatus(uri, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}

							if (playlistIsPlaying && isPlayingTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService
										.setStatus(uri, CacheItem.CacheState.STREAMING);
										cacheChanged = true;
									} else {
										activity.audioCacheService
										.setStatus(uri, CacheItem.CacheState.PLAYING);
										cacheChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService
									.setStatus(uri, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					int trackCount = activity.playlist.size();
					cacheChanged = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;

							if (activity.audioCacheService.contains(uri)
									&& activity.audioCacheService.getItem(uri).downloaded
									&& !(allowCachePlaylist
											&& activity.cachedFileExists(uri))) {
								activity.audioCacheService.setDownloaded(uri, false);
								cacheChanged = true;
							}
						}
					}
				}
			} else {
				cacheChanged = false;
			}
			return cacheChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The result is the Boolean from doInBackground; rows redraw only when something changed
		 * and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheChanged = (Boolean) result;
			if (!isCancelled() && cacheChanged && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public final void onTrackSelected(int index) {
		// A negative index carries no track and is ignored.
		if (index >= 0) {
			// Track was selected - play the specified track
			playTrackAt(index);
		}
	}

	/**
	 * Each entry uses the action as its group id and the track index as its item id, which
	 * onContextItemSelected reads back. The info entry needs a real item, and the ringtone entry
	 * also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem trackItem = playlist.getItem(index);

			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
		}
	}

	/**
	 * With -1, the selected color is the primary text color of the toolbar theme; otherwise it is
	 * the given color. The unselected color comes from the theme's secondary color, with the
	 * selected color passed in. Shuffle and repeat start unselected until their indicators tint
	 * the active modes.
	 */
	private void applyToolbarColors(int textColor) {
		if(textColor == -1) {
			int resId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if(resId != 0) {
				selectedColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.getTheme(this, resId));
			}
		} else
			selectedColor = textColor;

		unselectedColor = selectedColor;

		int themeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if(themeResId != 0) {
			unselectedColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getTheme(this, themeResId), selectedColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if(play != null)
			play.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if(pause != null)
			pause.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

		TextView trackText = (TextView) findViewById(R.id.track_title);
		if(trackText != null)
			trackText.setTextColor(selectedColor);
		TextView currentText = (TextView) findViewById(R.id.time_current);
		if(currentText != null)
			currentText.setTextColor(selectedColor);

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if(prev != null)
			prev.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if(next != null)
			next.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffle != null)
			shuffle.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeat != null)
			repeat.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);

		TextView totalText = (TextView) findViewById(R.id.time_total);
		if(totalText != null)
			totalText.setTextColor(selectedColor);
	}

	// True if the cached file for the given uri exists
	private boolean cachedFileExists(String uri) {
		// Called from the background check task; a null or empty URI returns false without
		// touching the file system.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	// Hands the given playlist to the service, keeping the service's current
	// track if the playlists match
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the player's list does not match this screen's field but is the same list as the
		// new one, the playing track is located in the new list by index, item or URL. For
		// example, a player on index 4 whose track now sits at index 2 moves the new list to 2.
		// The player's state is copied over, and the new list is handed over unless the early
		// return fired.
		if (audioService != null && newPlaylist != null) {
			Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null) {
				if (!playingPlaylist.matches(playlist)) {
					if (!playingPlaylist.isSameAs(newPlaylist))
						return;
					int trackIndex = playingPlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(playingPlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem playingTrack = audioService.getCurrentItem();
						if (playingTrack != null) {
							trackIndex = newPlaylist.indexOf(playingTrack);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(playingTrack.url);
						} else
							trackIndex = -1;
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Installs a playlist with name, modes and owner but no track arrays as the manager's current,
	 * passes the resource ids and file name, and asks the manager to save afterwards. The answer
	 * arrives as PLAYLIST_EXPANDED or ERROR, and the spinner shows until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalvonix.gfriendnewsongs.Audio308967.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio308967_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio308967/playlist_791898_679314_308967";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio308967_PlaylistManager.setCurrent(builder.build());
		intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio308967_track_files);
		intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio308967_track_titles);
		intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio308967_track_descriptions);
		intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio308967_track_types);
		intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.FILENAME",
				"Audio308967_playlist.json");
		intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshIndicator();
	}

	/**
	 * The local current index moves even if nothing plays. The title view is nulled so that
	 * updateSeekBar, which sets the title only when that view is null, takes the new title from
	 * the player. If not yet bound, the same play intent is used to bind, and onServiceConnected
	 * updates the controls.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnLoad(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.dalvonix.gfriendnewsongs.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleText = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Creates the adapter the first time and only swaps its playlist afterwards, then scrolls to
	 * the "listIndex" row that savePlaybackState stored.
	 */
	private void refreshTrackList() {
		if (trackList != null) {
			if (trackList.getAdapter() == null) {
				// Create an adapter for the track list
				TrackListAdapter adapter = new TrackListAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio308967);
				trackList.setAdapter(adapter);
			} else {
				TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Restore the scroll position
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// Now that the playlist is loaded, play it if triggered from a
			// refresh request
			if (refreshOnResume && playlist != null && audioService != null) {
				boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isIdle()
						|| (audioService.isPaused() && !playlistIsPlaying)) {
					playTrackAt(0);
				}
				refreshOnResume = false;
			}
		}
	}

	/**
	 * The file is shared with the shuffle setting. valueOf either returns a constant or throws, so
	 * the fallback chain runs only when getSharedPreferences returns null; for example, a missing
	 * key yields OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode playlistMode = null;
		SharedPreferences settings = getSharedPreferences("com.dalvonix.gfriendnewsongs.AudioActivity", MODE_PRIVATE);
		if (settings != null)
			playlistMode = Playlist.RepeatMode.valueOf(settings.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (playlistMode == null) {
			if (playlist != null)
				playlistMode = playlist.repeatMode;
			else if (audioService != null)
				playlistMode = audioService.getRepeatMode();
			else
				playlistMode = Playlist.RepeatMode.OFF;
		}

		return playlistMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences settings = getSharedPreferences("com.dalvonix.gfriendnewsongs.AudioActivity", MODE_PRIVATE);
		if (settings != null)
			playlistMode = Playlist.ShuffleMode.valueOf(settings.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (playlistMode == null) {
			if (playlist != null)
				playlistMode = playlist.shuffleMode;
			else if (audioService != null)
				playlistMode = audioService.getShuffleMode();
			else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return playlistMode;
	}

	/**
	 * The manager answers with PLAYLIST_LOADED when a saved file within the age is found, or
	 * PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void requestPlaylistLoad(final long maxAgeMillisToUse) {
		Intent intent = new Intent("com.dalvonix.gfriendnewsongs.Audio308967.PlaylistManager.action.LOAD", null,
				this, Audio308967_PlaylistManager.class);
		intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.FILENAME", "Audio308967_playlist.json");
		intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisToUse);
		startService(intent);
	}

	/**
	 * Stores the pending code and index first. Without storage permission the system request is
	 * sent, after a confirmation dialog if a rationale is due, and the result lands in
	 * onRequestPermissionsResult under the same code. With permission already held, the sound is
	 * set at once and the pending values are cleared.
	 */
	private void requestStoragePermissionAndSet(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// No permission yet

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio308967.this,
											new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = pendingIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = pendingIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch(requestCode) {
			case 1:
				setTrackAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setTrackAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setTrackAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingRequestCode = pendingIndex = -1;
		}
	}

	/**
	 * The confirmation opens the system write-settings screen for this package with request code
	 * 50, which onActivityResult handles; declining or cancelling clears the pending values.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dalvonix.gfriendnewsongs"));
							startActivityForResult(intent, 50);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = pendingIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = pendingIndex = -1;
					}
				});
	}

	/**
	 * This screen's list is reshuffled when shuffle turns on. The player's list is also reshuffled
	 * unless sameContents reports it matches this screen's list. The mode is persisted with
	 * commit, and a toast shows only for non-empty text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		// Set the shuffle mode of this activity's playlist
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		// Set the shuffle mode of the service playlist
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// If playlists differ, shuffle the service playlist too
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.sameContents(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getSharedPreferences("com.dalvonix.gfriendnewsongs.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Unlike shuffle, the player takes the mode through its own setter instead of having its
	 * playlist field written.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);

		SharedPreferences settings = getSharedPreferences("com.dalvonix.gfriendnewsongs.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * The list travels through the manager's static current slot; the intent carries only the file
	 * name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvonix.gfriendnewsongs.Audio308967.PlaylistManager.action.SAVE", null,
				this, Audio308967_PlaylistManager.class);
		intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.FILENAME",
				"Audio308967_playlist.json");
		Audio308967_PlaylistManager
		.setCurrent(playlist);
		startService(intent);
	}

	/**
	 * Writes to this activity's own preferences. When no row is fully visible the index is -1,
	 * which is stored as 0 so the restore scrolls to the top.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemIndex == -1)
				firstVisibleItemIndex = 0;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor ed = settings.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstVisibleItemIndex);
					if(playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * Needs mounted external storage. Live streams are refused with a toast naming the sound type,
	 * and a ringtone on a device without telephony is refused; otherwise SetRingtoneService
	 * receives the item, the playlist folder and the type.
	 */
	private void setTrackAsSound(int index, int ringtoneType) {
		if(Environment
				.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem selectedItem = null;
			if(playlist != null) {
				boolean validIndex = playlist.isValidIndex(index);
				if(validIndex)
					selectedItem = playlist
					.getItem(index);

				if (selectedItem != null) {
					if (selectedItem.streamInfo.isLive()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
										Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalvonix.gfriendnewsongs.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.dalvonix.gfriendnewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dalvonix.gfriendnewsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any type other than the three RingtoneManager constants that the callers here
	 * pass.
	 */
	private String getSoundTypeName(final int ringtoneType) {
		String soundTypeName = null;
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeName = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			soundTypeName = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return soundTypeName;
	}

	/**
	 * statusText is updated even when the view is missing, so the saved bundle and later receiver
	 * checks see the latest text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleText == null)
			trackTitleText = (TextView) findViewById(R.id.track_title);

		if (trackTitleText != null) {
			trackTitleText.setText(title);
		}
	}

	/**
	 * Both buttons share one listener that tells them apart through which; the back key or an
	 * outside touch calls onCancel instead.
	 */
	private void showConfirmDialog(final String question,
			final DialogInterface.OnClickListener onConfirmed,
			final DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
		.setMessage(question)
		.setPositiveButton(android.R.string.ok, onConfirmed)
		.setNegativeButton(android.R.string.cancel, onConfirmed)
		.setOnCancelListener(onCancel)
		.create()
		.show();
	}

	/**
	 * The spinner is the refresh item's expanded action view; without the item, the request is
	 * deferred to onCreateOptionsMenu through startProgressWhenReady.
	 */
	private void showRefreshIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * One toast is reused, so rapid toggles replace its text instead of queueing one toast per
	 * tap.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(
						text);
				toast.show();
			}
		}
	}

	/**
	 * Below API 23 the write-settings permission is granted at install, so true is returned
	 * without asking.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE counts as
	 * absent.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * SEQUENTIAL restores the plain icon and dims it; SHUFFLE only tints it with the selected
	 * color and keeps the current icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (shuffleMode) {
			default:
			case SEQUENTIAL:
				shuffle
				.setImageDrawable(getResources()
						.getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffle.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the plain icon and differ only
	 * in tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (repeatMode) {
			default:
			case OFF:
				repeat.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeat.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Stops blinking the current time and leaves it visible
	private void stopBlinking() {
		if (blinkTask != null && currentTimeText != null) {
			blinkTask.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing and the player holds this list; for example,
		// playing another list leaves the play button showing here.
		boolean isPlaying = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up the seek bar again on every call. It is enabled only while the player holds this
	 * list; its maximum is the track duration, and times of -1 show as 0:00. The change listener
	 * is reinstalled on each call and seeks only for user drags.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleText == null)
						setTrackTitle(audioService.getNowPlayingText());
					int timeStamp = audioService.getCurrentPosition();
					if (timeStamp != -1) {
						seekBar.setProgress(timeStamp);
						setCurrentTime(TimeFormatter
								.format(timeStamp));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					timeStamp = audioService.getDuration();
					if (timeStamp != -1) {
						setTotalTime(TimeFormatter
								.format(timeStamp));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Metadata is compared by identity with the empty singleton. With real metadata, the title
	 * becomes the item title, two line separators and the song title, and the status text lists
	 * online state, listeners, peak, maximum and bitrate on separate lines. Artist, album and year
	 * are always cleared.
	 */
	private void setTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
		if (trackMetadata != null
				&& trackMetadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if(trackMetadata.getSongTitle().length() > 0)
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
			else
				trackInfoTitle = audioItem.title;

			trackInfoShoutcast = (trackMetadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
			+ getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator
			+ getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator
			+ getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator
			+ getString(R.string.metadata_bitrate, trackMetadata.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * May be called from a fetch callback. The task and item are cleared first so a state save no
	 * longer reports a fetch, and the dialog swap is posted to the handler's thread.
	 */
	void showTrackInfo(final AudioItem audioItem,
			final TrackMetadata trackMetadata) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					setTrackInfo(audioItem, trackMetadata);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	// Ends the loading phase, so a state save no longer reports a fetch in flight.
	void resetTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	// The info dialog opens at its top.
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	private boolean isNewHtml(String url) {
		// True if the stream URL is not the one whose stats page last failed
		// (or none failed)
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * True only when the player is bound, this screen has a list, and isSameAs reports the
	 * player's list as the same list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}
}
