/*
 * Runs playlist jobs one at a time on a background worker thread: loading a saved playlist file,
 * expanding the current playlist with entries read from string-array resources, and saving it back
 * to a file. Each job publishes its progress through setStatus, which keeps the status in memory
 * and also in SharedPreferences, so other components can query it through the static helpers.
 * Results go out as broadcasts. A successfully loaded or expanded playlist becomes the shared
 * static current playlist, which a later save writes out. Cancel requests are handled at once on
 * the main thread by flagging the active loader and builder.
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

public class Audio308967_PlaylistManager extends IntentService {

    final static public String APP_PACKAGE_NAME = "com.dalvonix.gfriendnewsongs";
    /**
     * Also used as the SharedPreferences file name that setStatus writes to and readStatus reads
     * from.
     */
    final static public String PLAYLIST_MANAGER_PACKAGE_NAME = "com.dalvonix.gfriendnewsongs.Audio308967.PlaylistManager";

    /* The following are various actions this service can do, via Intents */
    final static public String ACTION_LOAD = PLAYLIST_MANAGER_PACKAGE_NAME + ".action.LOAD";
    final static public String ACTION_EXPAND = PLAYLIST_MANAGER_PACKAGE_NAME + ".action.EXPAND";
    final static public String ACTION_SAVE = PLAYLIST_MANAGER_PACKAGE_NAME + ".action.SAVE";
    final static public String ACTION_CANCEL = PLAYLIST_MANAGER_PACKAGE_NAME+".action.CANCEL";

    /* These are the Broadcasts that this service sends after performing an action */
    final static public String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    final static public String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    final static public String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    final static public String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
    final static public String BROADCAST_PLAYLIST_ERROR = PLAYLIST_MANAGER_PACKAGE_NAME + ".broadcast.ERROR";


    /* The following Playlist-specific data is used when creating a new Playlist from resources */
    final static public String EXTRA_PLAYLIST_ID = APP_PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    final static public String EXTRA_FILES_RES_ID = APP_PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    final static public String EXTRA_TITLES_RES_ID = APP_PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    final static public String EXTRA_DESCRIPTIONS_RES_ID = APP_PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static public String EXTRA_TRACK_TYPES_RES_ID = APP_PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static public String EXTRA_FILENAME = APP_PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    final static public String EXTRA_MAX_AGE_MILLISECS = APP_PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static public String EXTRA_SAVE_AFTER_EXPANDING = APP_PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /* The current extras on broadcast Intents */
    final static public String EXTRA_STATUS = APP_PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    /**
     * One day, 86,400,000 ms; it is used for a load request that carries no max-age extra.
     */
    final static long DEFAULT_MAX_AGE_IN_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Written on the worker thread and read by onDestroy and broadcastError, so volatile keeps
     * each thread seeing the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it survives between service instances; the load and expand handlers replace it,
     * and a save reads it.
     */
    static private Playlist currentPlaylist;
    /**
     * Set only in onStartCommand and never cleared here, so once a cancel arrives, later load and
     * expand requests handled by this instance report cancellation.
     */
    private volatile boolean cancelRequested;
    /**
     * Replaced by every load and save, so a cancel from the main thread reaches whichever loader
     * is currently in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;




    public Audio308967_PlaylistManager() {
        super("Audio308967_PlaylistManager");
    }


    static Playlist getCurrent() {
        return currentPlaylist;
    }


    /**
     * Returns null unless the file was read as fresh; in that case the status tells the caller why
     * (STALE, NOT_FOUND, ERROR_LOADING). If the loader was cancelled, the status stays as the
     * caller set it.
     */
    private Playlist loadPlaylist(String inputFilename, long maxAgeMillisecs) {
        Playlist savedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load so the age is measured against the moment the
                // request began.
                long now = System.currentTimeMillis();
                loader.load(this, inputFilename);
                // The file is only read when the loader was neither cancelled nor already
                // failed. Otherwise null is returned, with ERROR_LOADING if it failed.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillisecs = now - loader.lastModified;
                    // A max age of zero or less turns off the age check. Example: a file modified
                    // 25 hours ago has an age of 90,000,000 ms, which exceeds the default
                    // 86,400,000 and gives STALE. A negative age, meaning a modified time in the
                    // future, is also treated as stale.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else { // Great! The file exists and is fresh!
                        savedPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                //The file doesn't exist, possibly because it's the first time requested
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return savedPlaylist;
    }


    /**
     * Reads the status from SharedPreferences rather than from an instance, so any component
     * holding a context can check progress without being bound to the service. The stored string
     * must name a PlaylistStatus constant, as setStatus writes it, or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PACKAGE_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    static void setCurrent(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }


    /**
     * A null or empty filename skips the save and goes straight to ERROR_SAVING plus an error
     * broadcast. SAVING is set before the loader is created, so onDestroy will not cancel a save
     * in progress.
     */
    private void savePlaylist(Playlist playlist, String outputFilename) {
        if (playlist != null && outputFilename != null && !"".equals(outputFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist to be written; it also replaces any loader left over from an
            // earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, outputFilename);
                setStatus(PlaylistStatus.SAVED);

                Intent bi = new Intent();
                bi.setAction(BROADCAST_PLAYLIST_SAVED);
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                bi.putExtra(EXTRA_FILENAME, outputFilename);
                sendBroadcast(bi);

                return; //success
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(outputFilename, null);
    }


    /**
     * commit writes synchronously, so the new status is on disk before the next step runs, such as
     * sending a broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PACKAGE_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString("STATUS", newStatus.name());
                spEditor.commit();
            }
        }
    }


    /**
     * The broadcast reports the current status field, so setStatus has to be called first.
     * filename travels under EXTRA_FILENAME.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        // Expand failures pass the playlist id here, while load and save failures pass the
        // filename instead.
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }


    /**
     * Like the two helpers below, this reflects the last persisted status, which may belong to an
     * earlier service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus ps = readStatus(contextWrapper);
        return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus ps = readStatus(contextWrapper);
        return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // A loader in use for a save is left alone, so a save can still finish while the service
        // is being destroyed.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    /** Handle the Intent we received when invoking startService. **/
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        // Sets LOADING first, so status readers see progress even before the file is opened.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // With no max-age extra, the one-day default applies.
            long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_IN_MILLISECS);
            if (playlistFilename != null && !"".equals(playlistFilename)) {
                Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeInMillisecs);

                // Checked before the result, so a cancel that arrived during the load wins even if
                // a playlist was read.
                if (cancelRequested || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so a receiver that calls getCurrent gets
                        // the new playlist.
                        currentPlaylist = loadedPlaylist;
                        i.putExtra(EXTRA_FILENAME, playlistFilename);
                        sendBroadcast(i);
                    }
                } else {
                    // Something went wrong loading the playlist
                    // Broadcast a NOT_LOADED intent
                    Intent i = new Intent(); //Create a new, empty Broadcast Intent
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason for the failure, such as STALE or NOT_FOUND, from
                    // loadPlaylist.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, playlistFilename);
                    sendBroadcast(i);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expanding needs a current playlist from a previous load or expand; without one the
            // handler reports ERROR_EXPANDING with no id.
            Playlist savedPlaylist = currentPlaylist;
            if (savedPlaylist != null) {
                String savedPlaylistId = savedPlaylist.id;

                Playlist expandedPlaylist = null;
                //Parse Intent data
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename extra is null, which is not equal to "", so it passes this
                // test; savePlaylist then rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(playlistFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));

                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, savedPlaylist.id);
                    return;

                } else if (savedPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new playlist keeps the saved playlist's id, name, created time, URLs
                        // and extra, and takes all of its entries from the resources.
                        builder = new Playlist.PlaylistBuilder(savedPlaylist.id, savedPlaylist.name); //create an "empty" playlist
                        if (builder != null) {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            builder.createdTime = savedPlaylist.createdTime;
                            builder.sourceUrl = savedPlaylist.sourceUrl;
                            builder.imageUrl = savedPlaylist.imageUrl;
                            builder.extra = savedPlaylist.extra;
                            expandedPlaylist = builder.withEntries(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The builder can be cancelled from the main thread while build runs, so this is
                // checked before the result is trusted.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, savedPlaylistId);

                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so receivers reading getCurrent see the
                        // expanded playlist; the optional save below then writes this same object.
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(i);
                    }

                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, playlistFilename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, savedPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever the current playlist is at the moment the request is handled, which
            // may be null if nothing was loaded or expanded.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlistToSave = currentPlaylist;
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlistToSave, playlistFilename);

        } else if (ACTION_CANCEL.equals(action)) {
            //We use onStartCommand instead of onHandleIntent,
            // because it's called immediately (because the service is already running)
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand is called before onHandleIntent()
        // but onStartCommand runs on the UI thread (called directly from startService)
        // while onHandleIntent runs on a background thread (the service thread)

        if (intent != null) {
            final String action = intent.getAction();
            // Handled here instead of waiting in the worker's queue, because the worker may still
            // be busy with the job being cancelled.
            if (ACTION_CANCEL.equals(action)) {
                //We try to cancel any task currently running in our thread
                cancelRequested = true;
                //Set a flag on the loader, so any reads will be stopped
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation of
                // pending or running work.
                stopSelf();
            }
        }
        // Still queues every intent, including cancels; a cancel reaching onHandleIntent falls
        // into the empty branch and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
