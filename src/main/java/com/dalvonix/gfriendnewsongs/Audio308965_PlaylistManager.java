/*
 * Runs load, expand, save and cancel commands as intents, one at a time on the IntentService
 * worker thread, and reports each outcome by a broadcast carrying the filename, status or playlist
 * id. A load sets the static currentPlaylist from a file, an expand rebuilds currentPlaylist from
 * four string-array resources and can then save it, and a save writes currentPlaylist to a file.
 * Every status change goes through setStatus, which keeps it in the instance field and in the
 * preferences, so the static getStatus helpers can read it from other components. Cancel intents
 * act in onStartCommand, on the main thread, so they reach the task the worker is running.
 */
package com.dalvonix.gfriendnewsongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and reports the results
 * by broadcasts. The current status is also kept in the shared preferences.
 */
public class Audio308965_PlaylistManager extends IntentService {

	/**
	 * Shared across instances and with callers through the static accessors; it is set only after
	 * a successful load or expand and read by expand and save, so an expand needs a prior load or
	 * setCurrentPlaylist call.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio308965_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Mirrors the last setStatus value; broadcastError, the NOT_LOADED broadcast and onDestroy
	 * read this field rather than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Both task fields are volatile because onStartCommand and onDestroy read and cancel them on
	 * the main thread while the worker thread assigns and uses them.
	 */
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * savePlaylist also stores its saver here, so this field can hold either a load or a save
	 * task.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	/**
	 * Set only by ACTION_CANCEL and never cleared in this class, so LOAD and EXPAND intents handled
	 * later by the same instance also count as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio308965_PlaylistManager() {
		super(Audio308965_PlaylistManager.class.getSimpleName());
	}

	// Commands.
	static final String ACTION_CANCEL = "com.dalvonix.gfriendnewsongs.Audio308965.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = 
			"com.dalvonix.gfriendnewsongs.Audio308965.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD = 
			"com.dalvonix.gfriendnewsongs.Audio308965.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = 
			"com.dalvonix.gfriendnewsongs.Audio308965.PlaylistManager.action.SAVE";
	// Broadcasts.
	static final String BROADCAST_ERROR = 
			"com.dalvonix.gfriendnewsongs.Audio308965.PlaylistManager.broadcast.ERROR";

	static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.dalvonix.gfriendnewsongs.Audio308965.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = 
			"com.dalvonix.gfriendnewsongs.Audio308965.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.dalvonix.gfriendnewsongs.Audio308965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = 
			"com.dalvonix.gfriendnewsongs.Audio308965.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Other parameters.
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.dalvonix.gfriendnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = 
			"com.dalvonix.gfriendnewsongs.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = 
			"com.dalvonix.gfriendnewsongs.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.dalvonix.gfriendnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = 
			"com.dalvonix.gfriendnewsongs.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.dalvonix.gfriendnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = 
			"com.dalvonix.gfriendnewsongs.PlaylistManager.extra.STATUS";
	static final String EXTRA_TITLES_RES_ID = 
			"com.dalvonix.gfriendnewsongs.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.dalvonix.gfriendnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Preferences.
	static final String PREFS_NAME = "com.dalvonix.gfriendnewsongs.Audio308965.PlaylistManager";
	static final String PREFS_STATUS = "STATUS";
	/**
	 * Returns UNKNOWN when the key was never written; a stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	@SuppressWarnings("deprecation")
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a caller checking either one
	 * sees an expand in progress.
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the playlist only if the load was neither cancelled nor failed and the file is young
	 * enough, otherwise null. A cancelled load leaves the status unchanged, a failed one sets
	 * ERROR_LOADING. A maxAge of zero or less turns off the age check.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// Taken before the load so the age is measured from the start of the call; with
				// maxAge one day (86400000 ms) and lastModified 90000000 ms before now, age
				// 90000000 > maxAge gives STALE and null.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (loadTask.isCancelled()) {
					// Cancelled.
				} else {
					if (loadTask.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					} else {
						long age = now - loadTask.lastModified;
						// A negative age means lastModified lies after now, and such a file is
						// treated as stale as well.
						if (maxAge > 0 && (age < 0 || age > maxAge)) {
							// Older than the allowed age.
							setStatus(PlaylistStatus.STALE);
						} else {
							// The file is read only after the age check passes, so a stale file is
							// never parsed.
							result = loadTask.read(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// The file was missing.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * loadTask is left alone during SAVING because savePlaylist keeps its saver in that field; the
	 * expand builder is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// A running save is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null) {
				if (loadTask.isPending() || loadTask.isRunning()) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the allowed age is one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAge);
					// Cancel may arrive from the main thread at any point during the load, so the
					// flag and both task states are all checked after it returns.
					if (!cancelled
							&& (loadTask == null || !loadTask.isCancelled())
							&& (expandTask == null || !expandTask.isCancelled())) {
						// A null result carries the status left by loadPlaylist: STALE, NOT_FOUND
						// or ERROR_LOADING.
						if (result != null) {
							if (result != null) {
								// broadcast PLAYLIST_LOADED
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast so
								// receivers reading getCurrentPlaylist see the new one.
								currentPlaylist = result;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							// broadcast PLAYLIST_NOT_LOADED with the status and
							// the filename
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// A cancelled load is reported as CANCELLED_LOADING by BROADCAST_ERROR,
						// not by PLAYLIST_NOT_LOADED, whatever loadPlaylist returned.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else { // filename is null or empty.
					// A null or empty filename fails at once, without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist result = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Read once so later changes to the static field do not affect this expand.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					// The tracks are read from the string array resources
					// whose ids come with the intent.
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] types = null;
					// Each of the four ids must name a string array; a missing extra gives id 0,
					// and getStringArray then throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpandingRequired = false;
					// A null filename passes this test, so the save flag is read; savePlaylist
					// then reports ERROR_SAVING for it.
					if (!"".equals(filename)) {
						saveAfterExpandingRequired = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Only the flag is checked before building; a cancel arriving during the build
					// is caught by the task check after it.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The loaded playlist supplies only the id, name and thumbnail and
								// site URLs; the tracks come solely from the resource arrays.
								expandTask = new Playlist.PlaylistBuilder(
										playlist.id, playlist.name);
								if (expandTask != null) {
									files = resources
											.getStringArray(filesResId);
									titles = resources
											.getStringArray(titlesResId);
									descriptions = resources
											.getStringArray(descriptionsResId);
									types = resources
											.getStringArray(typesResId);
									Playlist.PlaylistBuilder builder = expandTask;
									builder.thumbnailUrl = playlist.thumbnailUrl;
									builder.thumbnailUrlSmall = playlist.thumbnailUrlSmall;
									builder.siteGreatUrl = playlist.siteGreatUrl;
									builder.siteUrl = playlist.siteUrl;
									result = builder.withEntries(files, titles,
											descriptions, types).build();
								}
							}
						}
					}
					// A cancelled builder wins even when build returned a playlist, so the result
					// is then dropped.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (result != null) {
								// broadcast PLAYLIST_EXPANDED
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the optional save so savePlaylist writes the
								// expanded playlist.
								currentPlaylist = result;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
								sendBroadcast(broadcast);
							}
							if (saveAfterExpandingRequired) {
								// Status then moves from EXPANDED to SAVING and on to SAVED or
								// ERROR_SAVING, each with its own broadcast.
								savePlaylist(result, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static playlist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 *
	 * @param playlist
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Null playlist, null filename and empty filename all give ERROR_SAVING with an error
		// broadcast and no file access.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in loadTask, which is why onDestroy skips cancelling loadTask while the status
			// is SAVING.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask != null) {
				try {
					loadTask.save(this, filename);
					// SAVED is set before the broadcast; only IOException is turned into
					// ERROR_SAVING.
					setStatus(PlaylistStatus.SAVED);
					// broadcast PLAYLIST_SAVED
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the field first and then commits synchronously, so the stored status is written before
	 * any broadcast that follows and getStatus elsewhere reads the same value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		@SuppressWarnings("deprecation")
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREFS_STATUS, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Broadcasts the current status with the filename and the playlist ID, if given.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// The status comes from the field, so callers must call setStatus before this to report
		// the right error.
		final Intent broadcast = new Intent();
		// Action.
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(
				EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(
					EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(
					EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

}
