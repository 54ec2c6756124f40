package com.dalvonix.gfriendnewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Implementierung eines PlaylistManager als <code>IntentService</code>.
 *
 * <p>Lädt, erweitert und speichert Playlists und meldet das Ergebnis per Broadcast.
 * Der aktuelle Status wird zusätzlich in den SharedPreferences abgelegt.
 */

public class Audio308925_PlaylistManager extends IntentService {
	/** Präfix der Actions und Broadcasts. */
	public static final String INTENT_PREFIX = "com.dalvonix.gfriendnewsongs.Audio308925.";
	
	/** Action, um eine Playlist zu laden. */
	public static final String INTENT_ACTION_LOAD = INTENT_PREFIX + "PlaylistManager.action.LOAD";
	
	/** Dateiname, unter dem die Playlist gelesen bzw. gespeichert wird. */
	public static final String INTENT_EXTRA_FILENAME = "com.dalvonix.gfriendnewsongs.PlaylistManager.extra.FILENAME";

	/** Broadcast, wenn die Playlist geladen wurde. */
	public static final String INTENT_BROADCAST_LOADED = INTENT_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Broadcast, wenn die Playlist nicht geladen werden konnte (siehe <i>STATUS</i>). */
	public static final String INTENT_BROADCAST_NOT_LOADED = INTENT_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/** Maximales Alter der gespeicherten Playlist in Millisekunden; Werte <= 0 lassen jedes Alter zu. */
	public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.dalvonix.gfriendnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Action, um die aktuelle Playlist zu erweitern. */
	public static final String INTENT_ACTION_EXPAND = INTENT_PREFIX + "PlaylistManager.action.EXPAND";

	/** Ressourcen-Id des String-Arrays mit den Dateien. */
	public static final String INTENT_EXTRA_FILES_RES_ID = "com.dalvonix.gfriendnewsongs.PlaylistManager.extra.FILES_RES_ID";

	/** Ressourcen-Id des String-Arrays mit den Titeln. */
	public static final String INTENT_EXTRA_TITLES_RES_ID = "com.dalvonix.gfriendnewsongs.PlaylistManager.extra.TITLES_RES_ID";

	/** Ressourcen-Id des String-Arrays mit den Beschreibungen. */
	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.dalvonix.gfriendnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Ressourcen-Id des String-Arrays mit den Track-Typen. */
	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.dalvonix.gfriendnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Steuert, ob die Playlist nach dem Expand unter <i>FILENAME</i> gespeichert werden soll.
	 */
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.dalvonix.gfriendnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Broadcast, wenn die Playlist erweitert wurde. */
	public static final String INTENT_BROADCAST_EXPANDED = INTENT_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/** Broadcast bei einem Fehler oder Abbruch (siehe <i>STATUS</i>). */
	public static final String INTENT_BROADCAST_ERROR = INTENT_PREFIX + "PlaylistManager.broadcast.ERROR";

	/** Action, um die aktuelle Playlist unter <i>FILENAME</i> zu speichern. */
	public static final String INTENT_ACTION_SAVE = INTENT_PREFIX + "PlaylistManager.action.SAVE";
	
	/** Broadcast, wenn die Playlist gespeichert wurde. */
	public static final String INTENT_BROADCAST_SAVED = INTENT_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Action, um laufende Vorgänge abzubrechen. */
	public static final String INTENT_ACTION_CANCEL = INTENT_PREFIX + "PlaylistManager.action.CANCEL";
	
	/** Id der Playlist in den Broadcasts. */
	public static final String INTENT_EXTRA_PLAYLIST_ID = "com.dalvonix.gfriendnewsongs.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Letzter Status des PlaylistManagers in den Broadcasts. */
	public static final String INTENT_EXTRA_STATUS = "com.dalvonix.gfriendnewsongs.PlaylistManager.extra.STATUS";

	/** Name der SharedPreferences, in denen der Status abgelegt wird. */
	private static final String PREFERENCES_NAME = "com.dalvonix.gfriendnewsongs.Audio308925.PlaylistManager";

	/** Schlüssel des Status in den SharedPreferences. */
	private static final String PREFERENCE_STATUS = "STATUS";

	/** Aktueller Status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Lader für das Lesen und Speichern der Playlist. */
	private volatile Playlist.PlaylistLoader playlistTask;
	
	/** Builder für das Erweitern der Playlist. */	
	private volatile Playlist.PlaylistBuilder expandTask;
	
	/** Aktuell zuletzt geladene Playlist. */	
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * It is only ever set to true, so once set, every later LOAD and EXPAND on this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Der Name dient als Name des Worker-Threads.
	 */
	public Audio308925_PlaylistManager() {
		super("Audio308925_PlaylistManager");
	}

	/**
     * Zuletzt geladene oder erweiterte Playlist.
     */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    /**
     * Liest die Playlist aus der Datei, sofern sie nicht älter als <i>maxAge</i> ist.
     */
	private Playlist loadPlaylist(String filename, long maxAge) {
		try {
			playlistTask = new Playlist.PlaylistLoader();
			if (playlistTask != null) {
				// The time is taken before loading, so the load duration does not count toward the
				// file age.
				long now = System.currentTimeMillis();
				playlistTask.load(this, filename);
				if (!playlistTask.isCancelled() && !playlistTask.isFailed()) {
					long age = now - playlistTask.lastModified;
					// maxAge <= 0 accepts any age. Otherwise a negative age (a modification time
					// in the future) counts as stale. Example: maxAge 86400000 and a file two
					// hours old (age 7200000) gives FRESH.
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						Playlist playlist = playlistTask.read(this);
						setStatus(PlaylistStatus.FRESH);
						return playlist;
					}
					// A stale file returns null with status STALE. If the loader was cancelled,
					// status stays LOADING and null is returned as well.
					setStatus(PlaylistStatus.STALE);
				} else if (playlistTask.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);				
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);				
		}
		return null;
	}

	/*
	 * Liest den zuletzt gespeicherten Status aus den SharedPreferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
			// valueOf throws IllegalArgumentException for a stored name that matches no
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/*
	 * Speichert die Playlist in die Datei <i>filename</i>.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING and an ERROR
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
 			playlistTask = new Playlist.PlaylistLoader(playlist);
 			if (playlistTask == null) {
 				return;
 			}
			try {
				playlistTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent local = new Intent();
				local.setAction(Audio308925_PlaylistManager.INTENT_BROADCAST_SAVED);
				local.addCategory(Intent.CATEGORY_DEFAULT);
				local.putExtra(Audio308925_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
				sendBroadcast(local);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);				
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				// commit() writes synchronously, so getStatus from another component sees the new
				// value as soon as this returns.
				editor.commit();
			} 
		}		
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent local = new Intent();
		local.setAction(Audio308925_PlaylistManager.INTENT_BROADCAST_ERROR);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(Audio308925_PlaylistManager.INTENT_EXTRA_STATUS, status.name());
		if (filename != null) {
			local.putExtra(Audio308925_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			local.putExtra(Audio308925_PlaylistManager.INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(local);		
	}
	
	/**
	 * EXPANDING counts as loading and as saving in isLoading and isSaving.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context); 
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context); 
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
	/** 
     * Bricht beim Beenden des Service noch laufende Vorgänge ab; ein laufendes Speichern wird nicht abgebrochen.
     */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistTask != null) {
			if (playlistTask.isPending() || playlistTask.isRunning()) {
				// The loader is cancelled only by setting its state field; it has no cancel method
				// here.
				playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
 		super.onDestroy();
	}

	/**
	 * Verarbeitet die Actions LOAD, EXPAND und SAVE auf dem Worker-Thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading and takes precedence even over a
					// successfully loaded playlist.
					if (cancelled
							|| (playlistTask != null && playlistTask.isCancelled())
							|| (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent local = new Intent();
							local.setAction(Audio308925_PlaylistManager.INTENT_BROADCAST_LOADED);
							local.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is static, so it outlives this service instance. It
							// is set before the broadcast so receivers can read it via
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							local.putExtra(Audio308925_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
							sendBroadcast(local);
						}
					} else {
						Intent local = new Intent();
						local.setAction(Audio308925_PlaylistManager.INTENT_BROADCAST_NOT_LOADED);
						local.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						local.putExtra(Audio308925_PlaylistManager.INTENT_EXTRA_STATUS, status.name());
						local.putExtra(Audio308925_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
						sendBroadcast(local);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}

			}
			// Actions are tested with separate ifs, but an intent carries one action, so at most
			// one branch runs.
			if (INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				String expandId = null;
				Playlist playlist = null;
				// Expansion starts from the static currentPlaylist. When nothing has set it, it is
				// null, and the result is ERROR_EXPANDING with no playlist id.
				Playlist partialPlaylist = currentPlaylist;
				if (partialPlaylist != null) {
					expandId = partialPlaylist.id;
					// All four res id extras must name existing string array resources; missing
					// extras default to 0.
					int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// A null filename passes the empty check, so SAVE_AFTER_EXPANDING with no
					// filename still calls savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, partialPlaylist.id);
						return;
					} else if (partialPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expandTask = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.name);
							if (expandTask != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expandTask.path = partialPlaylist.path;
								expandTask.tag = partialPlaylist.tag;
								expandTask.source = partialPlaylist.source;
								expandTask.version = partialPlaylist.version;
								playlist = expandTask.withEntries(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Builder cancellation takes precedence over a built playlist.
					if (expandTask != null && expandTask.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, expandId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent local = new Intent();
							local.setAction(Audio308925_PlaylistManager.INTENT_BROADCAST_EXPANDED);
							local.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							local.putExtra(Audio308925_PlaylistManager.INTENT_EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(local);
						}
						// Saving runs only after the EXPANDED broadcast. A failed save sends its
						// own ERROR broadcast and overwrites EXPANDED with ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, expandId);
					}
				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, expandId);
				}
			}
			if (INTENT_ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, or sets ERROR_SAVING at once for invalid
				// input.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
			}
			// CANCEL also reaches this queue through super.onStartCommand, but all its work
			// happens in onStartCommand.
			if (INTENT_ACTION_CANCEL.equals(action)) {
				// Abbruch wird bereits in onStartCommand behandelt
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread, so cancellation hits running tasks at once
			// instead of waiting behind the current intent.
			if (INTENT_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistTask != null) {
					playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		// The intent is still passed on, so CANCEL is also queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
