/*
 * Keeps a per-URI audio cache and passes every CacheSession call to a swappable AudioCacheMap. It
 * drives three helper services by intent: FileDownloader fetches files, AudioCacheSaver writes the
 * map to a named file, and AudioCacheLoader reads one back. Requests arrive through onStartCommand
 * or as direct calls on the bound instance. Results come back as broadcasts to three inner
 * receivers registered in onCreate, which update item state and resend them under this service's
 * BROADCAST_ actions. Save and load each track one named file in flight, and switchCache chains
 * them: it saves the current file first, then loads pendingFileName when that save ends.
 */
package com.dalvonix.gfriendnewsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.dalvonix.gfriendnewsongs.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService
    extends Service
        implements CacheSession
{
    /**
     * Actions read by onStartCommand. START and SET_ITEM match a branch there but run no code.
     */
    private static final String ACTION_START = "com.dalvonix.gfriendnewsongs.AudioCache.action.START";
    private static final String ACTION_DOWNLOAD = "com.dalvonix.gfriendnewsongs.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.dalvonix.gfriendnewsongs.AudioCache.action.DELETE";
    private static final String ACTION_SAVE_CACHE = "com.dalvonix.gfriendnewsongs.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.dalvonix.gfriendnewsongs.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.dalvonix.gfriendnewsongs.AudioCache.action.SET_ITEM";
    /**
     * Public so components elsewhere can build filters for them. Every helper below sends these
     * with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_DELETED = "com.dalvonix.gfriendnewsongs.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.dalvonix.gfriendnewsongs.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADED = "com.dalvonix.gfriendnewsongs.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.dalvonix.gfriendnewsongs.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.dalvonix.gfriendnewsongs.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGE = "com.dalvonix.gfriendnewsongs.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED = "com.dalvonix.gfriendnewsongs.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.dalvonix.gfriendnewsongs.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.dalvonix.gfriendnewsongs.AudioCache.broadcast.CANCELLED";
    /**
     * Extra keys used both on requests sent to the helper services and on the result broadcasts
     * read back from them, so the helpers must use the same strings.
     */
    private static final String EXTRA_FROM_URI = "com.dalvonix.gfriendnewsongs.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.dalvonix.gfriendnewsongs.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.dalvonix.gfriendnewsongs.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.dalvonix.gfriendnewsongs.extra.AUTOPLAY";
    private static final String EXTRA_ERROR_MESSAGE = "com.dalvonix.gfriendnewsongs.extra.ERROR_MESSAGE";
    private static final String EXTRA_OVERWRITE = "com.dalvonix.gfriendnewsongs.extra.OVERWRITE";
    private static final String EXTRA_FILE = "com.dalvonix.gfriendnewsongs.extra.FILE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalvonix.gfriendnewsongs.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUDIO_CACHE = "com.dalvonix.gfriendnewsongs.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.dalvonix.gfriendnewsongs.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.dalvonix.gfriendnewsongs.extra.STATUS";

    /**
     * Set and registered in onCreate, then unregistered and nulled in onDestroy. The null check in
     * onCreate stops a second registration.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Starts as a fresh map, is replaced wholesale when a load finishes and is set to null in
     * onDestroy. This is why each delegating method checks it for null.
     */
    private CacheSession cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    /**
     * Outside observer of state changes. The map-level listeners read this field at call time, so
     * changing it takes effect without re-attaching anything.
     */
    private CacheSession.Listener listener;

    /**
     * Applies FileDownloader results only to URIs the current map contains. A result for an item
     * that is not in the map, for example after a load swapped the map, is dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvonix.gfriendnewsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.setStatus(uri, CacheState.DOWNLOADING);
                        broadcastDownloading(uri, path);
                    }
                }
            }
            // This test opens a new if chain rather than continuing the one above. So the
            // CANCELLED and ERROR branches below are checked whenever the action is not
            // DOWNLOADED.
            if ("com.dalvonix.gfriendnewsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // Both the downloaded flag and the state are updated. isCached, used by
                        // download and deleteCachedFile, is asked about this item later.
                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheState.DOWNLOADED);

                        // The autoplay flag passed to download() travels to the downloader and
                        // back here, so the DOWNLOADED broadcast can carry it on.
                        boolean autoplay =
                            intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        broadcastDownloaded(uri, path, autoplay);
                    }
                }
            } else if ("com.dalvonix.gfriendnewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    // Only the state changes. No dedicated cancel broadcast is sent for downloads.
                    if (cache.contains(uri))
                        cache.setStatus(uri, CacheState.CANCELLED);
                }
            } else if ("com.dalvonix.gfriendnewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        cache.setStatus(uri, CacheState.ERROR);

                        // With a message, the error broadcast carries it plus the URI. Otherwise
                        // the no-argument form sends an empty EXTRA_FILE.
                        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (error != null && error.length() > 0)
                            broadcastError(error, uri);
                        else
                            broadcastError();
                    }
                }
            }
        }
    }

    /**
     * saveFileName names the save in flight. The saver receiver ignores results for any other
     * name, and saveCache will not restart a save of the same name while one is pending.
     */
    private boolean saving;
    private String saveFileName;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Each end of the tracked save (saved, cancelled, error) clears the tracking the same way. It
     * then starts any load that switchCache queued, so a switch goes ahead even when the save
     * failed.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvonix.gfriendnewsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastSaved(fileName);
                    saving = false;
                    saveFileName = "";
                    // The queued load starts only after the save ends, so the outgoing map has
                    // been handed to the saver before the loader replaces it.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        // loadCache already clears a matching pendingFileName when it starts. This
                        // clear also drops the request when loadCache declined, such as when the
                        // same name is already loading.
                        pendingFileName = "";
                    }
                }
            } else if ("com.dalvonix.gfriendnewsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    saveFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.dalvonix.gfriendnewsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastError();
                    saving = false;
                    saveFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * loadFileName is the load in flight. loadedFileName is the file the current map came from,
     * which switchCache and onDestroy save back to. pendingFileName is the file to load once the
     * current save ends.
     */
    private boolean loading;
    private String loadFileName;
    private String loadedFileName = "";
    private String pendingFileName = "";
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Swaps in the map carried by a matching LOADED broadcast. Cancel and error only end the
     * tracking and leave the old map in place.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvonix.gfriendnewsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadFileName)) {
                    loadedFileName = fileName;
                    // The whole map is replaced by the parcel from the broadcast, so edits made to
                    // the previous map after its save was started do not carry over.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    // Clearing a matching pending name stops a later save result from loading the
                    // same file again.
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The new map needs its own listener, because the one attached in onCreate
                    // belongs to the map just replaced. It does the same two steps: broadcast,
                    // then notify the outside listener.
                    cache.setListener(new Listener() {
                        @Override
                        public final void onStatusChanged(String uri, CacheState state) {
                            broadcastStatusChange(uri, state);
                            if (listener != null)
                                listener.onStatusChanged(uri, state);
                        }
                    });
                    broadcastLoaded(fileName);
                    loading = false;
                    loadFileName = "";
                }
            } else if ("com.dalvonix.gfriendnewsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadFileName = "";
                }
            } else if ("com.dalvonix.gfriendnewsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadFileName)) {
                    broadcastError();
                    loading = false;
                    loadFileName = "";
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver with the map parceled into the intent. It skips an empty name, a null
     * map, and a name already being saved. For example, two calls with "a.dat" before SAVED
     * arrives start one save; once SAVED clears saveFileName, a third call starts another.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null &&
                !filename.equals(saveFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // Add extra data.
            intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            intent.putExtra(EXTRA_FILENAME, filename);

            saving = true;
            saveFileName = filename;

            startService(intent);
        }
    }

    @Override
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCacheFolder() {
        return cache != null ? cache.getCacheFolder() : "";
    }

    @Override
    public final void setListener(Listener listener) {
        // Only stores the observer. Nothing is attached to the map here, because the map's own
        // listener looks this field up each time.
        this.listener = listener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        // The setters do nothing when there is no map, so a call after onDestroy is silently
        // dropped.
        if (cache != null)
            cache.setProgress(uri, progress);
    }

    @Override
    public final void setProgressAndStatus(String uri, int progress, CacheState status) {
        if (cache != null)
            cache.setProgressAndStatus(uri, progress, status);
    }

    @Override
    public final void setStatus(String uri, CacheState status) {
        if (cache != null)
            cache.setStatus(uri, status);
    }

    @Override
    public final void setFilePath(String uri, String filePath) {
        if (cache != null)
            cache.setFilePath(uri, filePath);
    }

    @Override
    public final void setDownloaded(String uri, boolean isDownloaded) {
        if (cache != null)
            cache.setDownloaded(uri, isDownloaded);
    }

    @Override
    public final boolean contains(String uri) {
        return cache != null ? cache.contains(uri) : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public final CacheState getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : CacheState.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    @Override
    public final String getFileName(String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    @Override
    public final String createFilePath(String uri) {
        return cache != null ? cache.createFilePath(uri) : "";
    }

    /**
     * Starts AudioCacheLoader with just the file name; the map itself arrives later in the LOADED
     * broadcast. It refuses an empty name, a null map (after onDestroy), and a name already being
     * loaded.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null &&
                !filename.equals(loadFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            // Add extra data.
            intent.putExtra(EXTRA_FILENAME, filename);

            loading = true;
            loadFileName = filename;

            startService(intent);

            // Starting the queued file satisfies the switch, so the pending name is cleared here
            // and a later save result will not load it again.
            if (filename.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * filename must not be null, and an empty name does nothing. If nothing is loaded yet, the
     * file loads at once. The same name as the loaded file cancels any queued switch. Otherwise,
     * with "a.dat" loaded, switchCache("b.dat") queues "b.dat", saves "a.dat", and the saver
     * receiver loads "b.dat" when that save ends.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0)
                loadCache(filename);
            else if (filename.equals(loadedFileName))
                pendingFileName = "";
            else {
                pendingFileName = filename;
                saveCache(loadedFileName);
            }
        }
    }

    /**
     * Returns true when a download was started or the file is already present. It returns false
     * for a null map, an empty URI, or, when a download is needed, a disabled CachePolicy.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay) {
        if (cache != null) {
            if (uri != null && uri.length() > 0) { // If it's not empty.
                // Skipping the download needs all three: no overwrite, the map reporting the item
                // cached, and the file still on disk. For example, a cached item whose file was
                // removed from storage is fetched again.
                if (!(!overwrite && cache.isCached(uri) && new File(cache.getFilePath(uri)).exists())) {
                    if(CachePolicy.isEnabled())
                    {
                        // The item is QUEUED until FileDownloader reports DOWNLOADING through the
                        // receiver above.
                        cache.setStatus(uri, CacheState.QUEUED);

                        // Create the save folder.
                        File saveDir = new File(cache.getCacheFolder());
                        // Makes the cache folder with any missing parents. Its result is not
                        // checked.
                        saveDir.mkdirs();

                        // The path is created and stored in the map first, so the request below
                        // reads back the stored path. That is also the path later returned by
                        // getFilePath.
                        String path = cache.createFilePath(uri);
                        cache.setFilePath(uri, path);

                        Intent intent = new Intent(this, FileDownloader.class);
                        // Add extra data.
                        intent.putExtra(EXTRA_FROM_URI, uri);
                        intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
                        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                        intent.putExtra(EXTRA_OVERWRITE, false);
                        // Do not download these mime types.
                        ArrayList<String> mimes = new ArrayList<>();
                        mimes.add("text/html");
                        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimes);
                        startService(intent);

                        return true;
                    }
                } else {
                    // No downloader is started. The stored path is broadcast right away with the
                    // caller's autoplay flag.
                    cache.setStatus(uri, CacheState.READY);

                    broadcastAlreadyInCache(uri, cache.getFilePath(uri), autoplay);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only a DOWNLOADING item sends a cancel request; QUEUED and every other state are left as
     * they are. The state becomes CANCELLED only when FileDownloader's CANCELLED broadcast reaches
     * the receiver above.
     */
    public final void cancelDownload(String uri) {
        if (cache != null) {
            if (uri != null && uri.length() > 0) { // If it's not empty.
                CacheState state = cache.getStatus(uri);
                if (state != CacheState.QUEUED) {
                    if (state == CacheState.DOWNLOADING) {
                        // An explicit component on the application context, carrying the CANCEL
                        // action, directs the request to FileDownloader.
                        Intent intent = new Intent("com.dalvonix.gfriendnewsongs.FileDownloader.action.CANCEL", null,
                                getApplicationContext(), FileDownloader.class);
                        // Add extra data.
                        intent.putExtra(EXTRA_FROM_URI, uri);
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Returns true whenever the item is cached, even though the delete runs asynchronously. The
     * outcome arrives later as DELETED or ERROR; a file already gone is marked not downloaded at
     * once. An item with an empty path returns true with nothing changed.
     */
    public final boolean deleteCachedFile(final String uri) {
        if(cache != null)
        {
            if(uri != null && uri.length() > 0) // If it's not empty.
            {
                // With CachePolicy disabled, nothing is deleted and false is returned.
                if(CachePolicy.isEnabled())
                {
                    if (cache.isCached(uri)) {
                        final String path = cache.getFilePath(uri);
                        if(path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                // The delete runs in FileDeleteTask. onComplete then updates the
                                // map and sends the outcome.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override
                                    public final void onComplete(boolean result) {
                                        if (result) {
                                            // Once the file is removed, the item goes back to
                                            // READY and not downloaded, so a later download()
                                            // fetches it again.
                                            cache.setDownloaded(uri, false);
                                            cache.setStatus(uri, CacheState.READY);

                                            broadcastDeleted(uri, path);
                                        } else {
                                            // The error message is the unable_to_delete_file
                                            // string resource formatted with the path, and the
                                            // broadcast carries the URI.
                                            broadcastError(getString(R.string.unable_to_delete_file, path), uri);
                                        }
                                    }
                                });
                                task.execute(path);
                            } else {
                                cache.setDownloaded(uri, false);
                                cache.setStatus(uri, CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each helper from here on sends an implicit broadcast with its action and CATEGORY_DEFAULT.
     * The download-related ones put the URI under EXTRA_FROM_URI and the path under EXTRA_TO_PATH.
     */
    private void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extra data.
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);

        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String uri, String path, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extra data.
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);

        sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extra data.
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);

        sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extra data.
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);

        sendBroadcast(intent);
    }

    /**
     * Error broadcasts carry the URI under EXTRA_FILE, not EXTRA_FROM_URI, so receivers read that
     * key for errors.
     */
    final void broadcastError(String error, String uri) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extra data.
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        intent.putExtra(EXTRA_FILE, uri);

        sendBroadcast(intent);
    }

    final void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extra data.
        intent.putExtra(EXTRA_FILE, file);

        sendBroadcast(intent);
    }

    /**
     * An empty string still puts EXTRA_FILE on the broadcast, so receivers find the key even when
     * no item is known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extra data.
        intent.putExtra(EXTRA_FILE, "");

        sendBroadcast(intent);
    }

    /**
     * The state is sent as its enum name, which a receiver can turn back into a value with
     * CacheState.valueOf.
     */
    final void broadcastStatusChange(String uri, CacheState state)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extra data.
        intent.putExtra(EXTRA_STATUS, state.name());
        intent.putExtra(EXTRA_FILE, uri);

        sendBroadcast(intent);
    }

    /**
     * Save and load results are keyed by file name rather than URI.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extra data.
        intent.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extra data.
        intent.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(intent);
    }

    /**
     * Cancelled saves and cancelled loads share this one action, so the file name is the only
     * thing that tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extra data.
        intent.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        // Create the cache.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Downloaded files go to a folder under the app's own storage.
        AudioCacheMap.cacheFolder = new File(getFilesDir(), "audio_cache").getPath();
        // Set the listener.
        cache.setListener(new CacheSession.Listener() {
            @Override
            public final void onStatusChanged(String uri, CacheState status) {
                // Every state change on the map is broadcast first, then passed to the outside
                // listener if one is set.
                broadcastStatusChange(uri, status);
                // If we have a listener set.
                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }
        });
        // Create receiver for FileDownloader.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvonix.gfriendnewsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalvonix.gfriendnewsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalvonix.gfriendnewsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalvonix.gfriendnewsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            // Register downloaded broadcast receiver.
            if (fileDownloaderReceiver != null) {
                registerLocalReceiver(fileDownloaderReceiver, filter);
            }
        }
        // Create saver receiver.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvonix.gfriendnewsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalvonix.gfriendnewsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalvonix.gfriendnewsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            // Register saved broadcast receiver.
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                // A freshly registered saver receiver starts with nothing in flight.
                saving = false;
                saveFileName = "";
            }
        }
        // Create loader receiver.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvonix.gfriendnewsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalvonix.gfriendnewsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalvonix.gfriendnewsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            // Register loaded broadcast receiver.
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                // Likewise for loads; loadedFileName keeps its value.
                loading = false;
                loadFileName = "";
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) the receiver is registered as not exported, so broadcasts from other
     * apps do not reach it. Older releases lack that flag and use the two-argument form.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Unregister the broadcast receivers.
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        // saveFileName is reset before the final saveCache below, so the same-name guard cannot
        // block that save.
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadFileName = "";
        }
        // Save and dispose the cache.
        saveCache(loadedFileName);
        if(cache != null) {
            // Detaching the listener stops any later state change on that map from reaching this
            // service.
            cache.setListener(null);
        }
        // After this, the CacheSession methods of this service return their empty defaults instead
        // of reaching a cache.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action below runs once. START_NOT_STICKY means the system does not recreate the
        // service just to redeliver a command after killing it.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty file name falls back to the same default file that LOAD_CACHE
            // uses.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save request without a file name uses the shared default file, the same one a load
            // request uses below.
            if(filename == null  || filename.length() == 0)
                filename = "com.dalvonix.gfriendnewsongs_cache.dat";
            saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if(filename == null || filename.length() == 0)
                filename = "com.dalvonix.gfriendnewsongs_cache.dat";
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Missing boolean extras default to false, so a bare DOWNLOAD request neither
            // overwrites nor autoplays.
            download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        } else if (action.equals(ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Wraps this instance in a ServiceBinder, so a bound client can reach switchCache,
        // download, cancelDownload and the CacheSession methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again after all had
        // unbound.
        return true;
    }
}
