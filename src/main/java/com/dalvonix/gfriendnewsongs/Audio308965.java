/*
 * Shows one audio playlist in a RecyclerView and drives a bound playback service and a bound cache
 * service from it. onStart binds both services and registers three broadcast receivers. When the
 * services connect, playbackConnection reconciles this list with the player's list and
 * cacheConnection launches CacheSyncTask. After that, player broadcasts move the seek bar, title,
 * buttons and rows. The list is built from string-array resources, or, when expandable, loaded,
 * expanded and saved through Audio308965_PlaylistManager, with the list passed through its static
 * current-playlist slot. Shuffle and repeat modes persist in shared preferences and are copied
 * onto both the local and the service playlist, while a per-row context menu offers sounds,
 * sharing, cache actions and a track-info dialog filled by background tasks.
 */
package com.dalvonix.gfriendnewsongs;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Receives its own button clicks plus the row selection and row context-menu callbacks.
 * refreshList passes this activity three times to the TrackListAdapter constructor.
 */
public class Audio308965 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackSelectionListener,
        TrackListAdapter.TrackContextMenuListener {

    /**
     * Set in onCreate and used afterwards without a null check by the receivers, playTrack and the
     * click handlers, which call getAdapter on it directly.
     */
    protected RecyclerView recycler;
    /**
     * Scrolls to the saved "listIndex" row in refreshList and to the player's current track from
     * the options menu. saveScrollPosition reads the first fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for five player actions and unregistered in onStop. Every action is
     * ignored unless the service holds a list isSameAs this one, so broadcasts about another
     * playlist leave this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.dalvonix.gfriendnewsongs.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.dalvonix.gfriendnewsongs.extra.STATE");

                    // valueOf throws IllegalArgumentException for a name outside PlaybackState and
                    // NullPointerException when the STATE extra is absent, so senders must always
                    // include a valid state name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Playing:
                            // updateSeekBar rereads duration and position and, because the service
                            // now plays, schedules progressUpdater to tick every second.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            // Stopping the blink leaves the time text in whatever visibility the
                            // last tick set, so it is forced back to visible.
                            if (blinkTimer != null && timeCurrent != null) {
                                blinkTimer.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // The pause button is hidden, and the blinking time stays on until a
                            // later Playing, Preparing or Stopped broadcast stops it.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                // A new track is loading, so the title is taken from the service
                                // and the bar and time are reset to zero before any
                                // POSITION_CHANGED arrives.
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrent != null) {
                                blinkTimer.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        case Stopped:
                            // seekBar is set to null in onStop, so it is looked up again here in
                            // case Stopped arrives before updateSeekBar has run.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && timeCurrent != null) {
                                blinkTimer.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked only when it shows something other than the
                            // no-track text, so a stopped player keeps that text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default: break;
                    }
                    // Rows are rebound after every state change so the row of the current track
                    // can be redrawn with the new state.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dalvonix.gfriendnewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position shares units with the duration that updateSeekBar sets as
                        // the bar's max. A missing extra moves the bar to 0.
                        int newPosition = intent.getIntExtra("com.dalvonix.gfriendnewsongs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setTimeCurrent(TimeFormatter.format(newPosition));
                    }
                } else if ("com.dalvonix.gfriendnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.dalvonix.gfriendnewsongs.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        // Not playing
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // A non-empty text while the service is Stopped replaces the title with an
                        // empty string. If the title already shows the no-track text, or no title
                        // was set yet, the incoming text is shown instead.
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.dalvonix.gfriendnewsongs.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.dalvonix.gfriendnewsongs.broadcast.ERROR".equals(action)) {
                    // A null message leaves the current title as it was.
                    String errorMessage = intent.getStringExtra("com.dalvonix.gfriendnewsongs.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles results from Audio308965_PlaylistManager. LOADED and EXPANDED install the manager's
     * current list, NOT_LOADED starts an expand, and an ERROR whose status is ERROR_EXPANDING
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvonix.gfriendnewsongs.Audio308965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list, before playlist is replaced. It is false when no
                // service is bound or when the service holds a different, non-null list. A service
                // with no list counts as the same.
                boolean sameService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    sameService = false;
                }
                // Modes come from preferences, not from the loaded list, so the saved shuffle and
                // repeat choices override whatever the stored playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the list through a static slot rather than the intent. A null
                // slot leaves the current list and the UI untouched.
                Playlist loaded = Audio308965_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the new list to the service, carrying over the service's current track
                    // index when the service held an equivalent list.
                    syncServicePlaylist(playlist);

                    // Creates the adapter on the first load, or swaps its list, and scrolls back
                    // to the saved row.
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the list back through the manager with the modes just applied.
                    savePlaylist();
                    if (sameService) {
                        // sameService guarantees audioService is non-null here. The list is
                        // handed over again even though syncServicePlaylist may already have done
                        // so.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Runs after the service handover so the bar reflects whether the service now
                    // plays this list.
                    updateSeekBar();

                    // A paused service starts the blinking time, which the Playing, Preparing and
                    // Stopped branches stop.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dalvonix.gfriendnewsongs.Audio308965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing stored to load, the list is rebuilt from resources by an EXPAND
                // request, and the refresh spinner starts.
                expandPlaylist();
            } else if ("com.dalvonix.gfriendnewsongs.Audio308965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as PLAYLIST_LOADED, except that no save is sent here, because
                // EXPAND was started with SAVE_AFTER_EXPANDING set, and the paused blink is not
                // restarted.
                boolean sameService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    sameService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio308965_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not the manager's slot held a list.
                stopRefreshAnimation();
            } else if ("com.dalvonix.gfriendnewsongs.Audio308965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvonix.gfriendnewsongs.Audio308965.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a name outside PlaylistStatus. Only ERROR_EXPANDING has an
                // effect; other statuses are ignored.
                String statusName = intent.getStringExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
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
     * True only when the cache service is bound, the URI is non-empty, and the path the cache
     * service maps the URI to exists on disk. CacheSyncTask uses it to clear stale downloaded
     * flags.
     */
    private boolean isCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Background pass, started when the cache service connects, that reconciles each item's cache
     * record with the keep-cached policy, the files on disk and the player's current track. It
     * returns true when any record changed, and onPostExecute then redraws the list. onStop
     * cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio308965 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so the cast and unboxing succeed.
            Boolean updated = (Boolean)result;

            if (!isCancelled()) {
                if (updated) {
                    // Rows are redrawn only when at least one cache record was changed.
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // With no playlist or no bound cache service there is nothing to reconcile, and false
            // is returned.
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CachePolicy.getShouldKeepCached();
                boolean autoPlay = CachePolicy.getShouldAutoDownload();
                AudioItem currentItem = null;
                boolean playlistIsRunning = false;
                // With a player bound, records are also aligned with the player's current track.
                // The else branch checks only the downloaded flags.
                if (activity.audioService != null) {
                    playlistIsRunning = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the player holds another list, currentItem is AudioItem.empty().
                    // isRunningTrack is acted on only together with playlistIsRunning, so for
                    // another list it has no effect.
                    currentItem = playlistIsRunning ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize; ++index) {
                        // Checked before each item so cancel(true) from onStop ends the loop
                        // early. Updates already made are kept.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            boolean isRunningTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean clearDownloaded = false;
                                    // A downloaded flag is cleared when the policy says not to
                                    // keep files, or when the file is gone. For example,
                                    // keepCached true with the file deleted still gives
                                    // clearDownloaded true.
                                    if (!keepCached) {
                                        clearDownloaded = true;
                                    } else if (!activity.isCachedFile(uri)) {
                                        clearDownloaded = true;
                                    }
                                    if (clearDownloaded) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, a QUEUED item that is cacheable and not
                                // live gets a download request with both flags false, the same
                                // call GROUP_QUEUE_DOWNLOAD makes.
                                if (autoPlay && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.streamInfo.isLive()) {
                                        activity.audioCacheService.download(
                                                item.url,
                                                false,
                                                false
                                        );
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record on anything but the player's
                                    // current track of this list is set to STOPPED, so only the
                                    // running track keeps a playing mark.
                                    if (!playlistIsRunning || !isRunningTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The running track is marked STREAMING, PLAYING or PAUSED from the
                            // live service state whether or not contains() found a record for it.
                            // A player that is neither playing nor paused leaves it unchanged.
                            if (playlistIsRunning && isRunningTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded-flag check runs, using the same rule as
                    // the branch above.
                    int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean clearDownloaded = false;
                                    if (!keepCached) {
                                        clearDownloaded = true;
                                    } else if (!activity.isCachedFile(uri)) {
                                        clearDownloaded = true;
                                    }
                                    if (clearDownloaded) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }
    }

    /**
     * Vibrant swatch color applied to the controls bar. It keeps its default until a swatch other
     * than -1 arrives.
     */
    private int toolbarColor;

    /**
     * The last text given to setTrackTitle. It is saved as StatusText and compared with the
     * no-track string to decide whether the title may be blanked.
     */
    private String statusText;
    private TextView timeCurrent;
    private TextView timeTotal;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both start with the same value. applyThemeColors replaces them in onCreate and again in
     * onToolbarSwatchReady, and the indicators use accentColor for an active mode and
     * inactiveColor otherwise.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true. While it is null, spinner
     * requests are recorded in startProgressWhenReady.
     */
    private MenuItem refreshItem;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * These flags decide which context-menu entries are added and whether their handlers act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Decides between loading and building the list in onCreate, saving in onStop, and refreshing
     * in onRestart. It is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made while the menu did not exist yet; onCreateOptionsMenu honours
     * it.
     */
    private boolean startProgressWhenReady;

    /**
     * When true, playTrack(0) runs once, either on service connection or in refreshList, and the
     * flag is cleared. onCreate sets it false.
     */
    private boolean autoStartPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Stays -1 when the default display is unavailable.
     */
    private int displayRotation = -1;
    /**
     * Text for the track-info dialog's sections. It is kept in fields so onSaveInstanceState can
     * rebuild an open dialog after recreation, and trackInfoScrollY is the description's scroll
     * offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * A live-stream URL whose stats are skipped by isNewHtml. It is volatile, so a write made on
     * any thread is visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open. The dialog's OK and cancel set it false, and
     * showTrackInfo sets it true.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched, or null. It is saved across recreation while set, and
     * onPrepareDialog reads it to start the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. onDestroy and the progress dialog's cancel listener cancel it,
     * and showTrackInfo clears it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog. It is null
     * until that dialog is first created.
     */
    private View trackInfoView;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static parentChecker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio308965_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int textColor) {
        // A vibrant value of -1 means no swatch color, so the controls bar keeps its background.
        // textColor is passed on, and applyThemeColors treats -1 as "use the theme's text color".
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static boolean useCache = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio308965_activity_title);

        // The controls bar starts as a ViewStub. With NO_ID the inflated view keeps the id from
        // the music_controls layout instead of taking the stub's id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility.
        // The other controls only need this activity as click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that changes to its items do not change its own
        // size.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Read once; the static-free field survives only for this instance.
        if (appNameIndex == -1) {
            appNameIndex = ThemeHelper.getAppNameId(this);
        }

        // Auto-start is off at every creation, so only code that later sets the flag can trigger
        // it.
        autoStartPending = false;
        boolean trackInfoPending = false;
        // Restores what onSaveInstanceState wrote. The keys must match exactly, including
        // "LastBad7Html" and "GettingTrackInfo".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title shown before recreation; setTrackTitle writes statusText
                // again.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // While the manager is already loading, no new load or build starts and its broadcast
        // installs the list later. Otherwise the list is loaded or built now.
        if (!Audio308965_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio308965_track_types,
                    R.array.Audio308965_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean canUseCache = false;
                // A cached list is accepted unless a track-info dialog was open or a fetch was
                // pending before recreation.
                if (!showingTrackInfo && !trackInfoPending) {
                    canUseCache = true;
                }
                // The maximum age is one day, otherwise 0.
                long maxAgeMillis = canUseCache ? DateUtils.DAY_IN_MILLIS : 0L;
                // The result is handled by PlaylistManagerReceiver once onStart has registered it.
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the four track arrays, with
                // the same name and owner class that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio308965/playlist_791898_679314_308965";
                Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this,
                        R.array.Audio308965_track_files,
                        R.array.Audio308965_track_titles,
                        R.array.Audio308965_track_descriptions,
                        R.array.Audio308965_track_types
                );
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On first creation the flags are computed. After recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio308965_track_types,
                        R.array.Audio308965_track_files
                );
            }
            // The menu does not exist yet, so this only records the request in
            // startProgressWhenReady.
            if (Audio308965_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.setupAds(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Recolors play, pause, prev, next, the title and both times in accentColor, and shuffle and
     * repeat in inactiveColor. With textColor -1 the accent comes from the toolbar theme's primary
     * text color, and it stays unchanged if that theme attribute is unset. inactiveColor starts
     * equal to the accent and is replaced by ThemeAttrs.getSecondaryTextColor when the attribute
     * resolves. The indicators get their mode-specific color back only when updateShuffleIndicator
     * and updateRepeatIndicator run.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int styleRes = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (styleRes != 0) {
                accentColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.getTheme(this, styleRes));
            }
        } else {
            accentColor = textColor;
        }
        inactiveColor = accentColor;
        int styleRes = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (styleRes != 0) {
            inactiveColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getTheme(this, styleRes), accentColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending track is saved only while a fetch is outstanding. On restore its presence
        // marks a track-info fetch as pending, which blocks the cached playlist load.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view only while the dialog shows. Otherwise no
        // TrackInfoScrollY key is written, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Menu flags are saved so a recreated activity knows, before the manager reports, whether
        // to keep the refresh item and start its spinner.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the first fully visible row, the list's playback state and its current index each
        // time the screen leaves the foreground.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the fetch and clearing pendingTrackItem lets a late callback find nothing
        // pending. The service was already unbound in onStop, so the reference is dropped.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * serviceBinding marks a bindService call whose connection has not arrived yet. onStop unbinds
     * when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * On connection it takes the service from the binder, refreshes the seek bar, restarts the
     * blink when paused, and reconciles the lists. An empty service receives this list. A service
     * holding an equivalent list supplies its own instance to the activity and the adapter. A
     * service holding a different list is left alone until playTrack or play hands this list over.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder)binder).reference.get();
            serviceBound = true;

            // Update the player UI
            updateSeekBar();

            // A service that is already paused makes the time text blink, as the Paused broadcast
            // does.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Sync with player service
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // Nothing was loaded to play, hand this playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                } else {
                    // After this the activity and the service share one Playlist object, so index
                    // changes made by either side affect both.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        TrackListAdapter adapter = (TrackListAdapter)recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // The flag is consumed only when a playlist existed at connection time.
                if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // Indicators are drawn from the preferences, which may have changed while unbound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private AudioService audioService;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).reference.get();
            cacheBound = true;

            // Points the cache service at this screen's own cache file before the sync pass reads
            // any record.
            audioCacheService.switchCache("Audio308965_cache.dat");

            // With the cache bound, the list's cache entries are brought in line with the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio308965.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag so the next onStart binds again.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, which a list uses for "no row", are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry carries the row position as its item id and an action as its group id, and
        // onContextItemSelected switches on the group. An invalid position gives an empty menu,
        // and a null item gets a generic header and no track-info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs the flag and a phone radio; notification, alarm and share need only
            // their flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // Item ids are row positions from onCreateTrackContextMenu. An id of -1 goes to the
        // superclass. Handled groups return true, while an unknown group returns the superclass
        // result directly.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case GROUP_ALARM:
                    if (alarmEnabled) {
                        // Setting a sound first needs system-settings write access, asked for in
                        // requestWriteSettings, and then storage permission, handled in
                        // setSoundWhenPermitted.
                        if (canWriteSettings()) {
                            setSoundWhenPermitted(CONTEXT_MENU_ALARM_SOUND_REQUEST, index);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_ALARM_SOUND_REQUEST, index);
                        }
                    }
                    break;
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Only cacheable, non-live tracks are downloaded.
                            if (trackItem.isCacheable() && !trackItem.streamInfo.isLive()) {
                                if (audioCacheService != null) {
                                    // With the cache bound the download is requested directly.
                                    // Otherwise the same request goes as a DOWNLOAD intent whose
                                    // AUTOPLAY extra matches the direct call's third argument:
                                    // true here, false for the queued variant.
                                    audioCacheService.download(trackItem.url, false, true);
                                } else {
                                    Intent command = new Intent("com.dalvonix.gfriendnewsongs.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class
                                    );
                                    command.putExtra("com.dalvonix.gfriendnewsongs.extra.FROM_URI", trackItem.url);
                                    command.putExtra("com.dalvonix.gfriendnewsongs.extra.AUTOPLAY", true);
                                    startService(command);
                                }
                            }
                        }
                    }
                    break;
                case GROUP_QUEUE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (trackItem.isCacheable() && !trackItem.streamInfo.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.url, false, false);
                                } else {
                                    Intent command = new Intent("com.dalvonix.gfriendnewsongs.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class
                                    );
                                    command.putExtra("com.dalvonix.gfriendnewsongs.extra.FROM_URI", trackItem.url);
                                    command.putExtra("com.dalvonix.gfriendnewsongs.extra.AUTOPLAY", false);
                                    startService(command);
                                }
                            }
                        }
                    }
                    break;
                case GROUP_CANCEL_DOWNLOAD:
                {
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it the tap does
                        // nothing.
                        if (audioCacheService != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                audioCacheService.cancelDownload(trackItem.url);
                            }
                        }
                    }
                }
                    break;
                case GROUP_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Without a bound cache service the delete is sent as a DELETE intent
                            // carrying the track URL.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.url);
                            } else {
                                Intent command = new Intent("com.dalvonix.gfriendnewsongs.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class
                                );
                                command.putExtra("com.dalvonix.gfriendnewsongs.extra.FROM_URI", trackItem.url);
                                startService(command);
                            }
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWhenPermitted(CONTEXT_MENU_NOTIFICATION_SOUND_REQUEST, index);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_NOTIFICATION_SOUND_REQUEST, index);
                        }
                    }
                    break;
                case GROUP_PLAYBACK_TOGGLE:
                {
                    // Both the toggle and play-now groups start the row through playTrack.
                    playTrack(index);
                }
                    break;
                case GROUP_PLAY_NOW:
                {
                    playTrack(index);
                }
                    break;
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // canPlay already includes isRunningList, so the pause is sent only when
                        // the row is the current index of the list the service is playing.
                        boolean isRunningList = playlist.isSameAs(audioService.getPlaylist());
                        boolean canPlay = isRunningList && playlist.isCurrentIndex(index);
                        boolean pauseRunning = isRunningList && canPlay;

                        if (pauseRunning) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);

                            Intent command = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(command);
                        }
                    }
                    break;
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Stores the track and shows the progress dialog. onPrepareDialog for
                            // TRACK_INFO_PROGRESS then starts the fetch for pendingTrackItem.
                            pendingTrackItem = trackItem;
                            showDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWhenPermitted(CONTEXT_MENU_RINGTONE_REQUEST, index);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_RINGTONE_REQUEST, index);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                // The share text is built from the row's own item and sent as
                                // plain text with ACTION_SEND.
                                String shareText = buildNowPlayingText(trackItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, appNameIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT,  shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        // Same test as pause: a stop is sent only for the current row of the list
                        // the service is running.
                        boolean isRunningList = playlist.isSameAs(audioService.getPlaylist());
                        boolean canPlay = isRunningList && playlist.isCurrentIndex(index);
                        boolean stopRunning = isRunningList && canPlay;

                        if (stopRunning) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);

                            Intent command = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(command);
                        }
                    }
                    break;
                case GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean isRunningList = playlist.isSameAs(audioService.getPlaylist());
                        boolean canPlay = isRunningList && playlist.isCurrentIndex(index);
                        boolean restartRunning = isRunningList && canPlay;

                        boolean resetDone = false;
                        // Restarting the running track seeks the service to 0 and zeroes its
                        // cached progress. For any other row only the cached progress is zeroed,
                        // which needs the cache service. The rows are redrawn only when one of
                        // these happened.
                        if (restartRunning) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);
                            audioService.seekTo(0);
                            resetDone = true;

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            resetDone = true;
                        }
                        if (resetDone) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Used both as runtime permission request codes and as values of pendingRequestCode.
     * onRequestPermissionsResult and setSoundWhenPermitted map them to RingtoneManager types.
     */
    private static final int
            CONTEXT_MENU_RINGTONE_REQUEST = 1,
            CONTEXT_MENU_NOTIFICATION_SOUND_REQUEST = 2,
            CONTEXT_MENU_ALARM_SOUND_REQUEST = 3;

    /**
     * Group ids select the action in onContextItemSelected and must be distinct. Groups 11 to 19
     * are handled there but never added by onCreateTrackContextMenu.
     */
    private static final int
            GROUP_RINGTONE = 1,
            GROUP_NOTIFICATION = 2,
            GROUP_ALARM = 3,
            GROUP_SHARE = 4,
            GROUP_TRACK_INFO = 6,

            GROUP_DOWNLOAD = 11,
            GROUP_QUEUE_DOWNLOAD = 12,
            GROUP_CANCEL_DOWNLOAD = 13,
            GROUP_PLAYBACK_TOGGLE = 14,
            GROUP_PLAY_NOW = 15,
            GROUP_PAUSE = 16,
            GROUP_STOP = 17,
            GROUP_RESET = 18,
            GROUP_DELETE_CACHE = 19;


    /**
     * -1 in either field means no sound request is pending. The pair survives the round trip to
     * the settings screen through onActivityResult but is not written by onSaveInstanceState.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;
    /**
     * Records the request, then asks for WRITE_EXTERNAL_STORAGE (showing a rationale dialog first
     * when the platform says one should be shown), or, if already granted, sets the sound at once.
     * For example, CONTEXT_MENU_NOTIFICATION_SOUND_REQUEST with index 4 and the permission granted
     * calls setAsSound(4, TYPE_NOTIFICATION) and then clears the pair.
     */
    private void setSoundWhenPermitted(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field rather than the parameter, since the
                                        // dialog answers after this method has returned.
                                        ActivityCompat.requestPermissions(Audio308965.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining clears the pending pair so a later result or
                                        // settings return does nothing.
                                        pendingRequestCode = -1;
                                        pendingIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            } else {
                // The result arrives in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The switch reads the fields assigned from the parameters at the top, so it acts on
            // this call's request. An unknown code sets nothing but still clears the pair.
            switch (pendingRequestCode) {
                case CONTEXT_MENU_RINGTONE_REQUEST:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND_REQUEST:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_SOUND_REQUEST:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Explains the need, and on OK opens the system write-settings screen for this package, whose
     * outcome onActivityResult checks under CHECK_SETTINGS. Cancel, any other button, or
     * dismissing the dialog clears the pending pair.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app's installed package for the
                                // settings screen to show its toggle.
                                intent.setData(Uri.parse("package:com.dalvonix.gfriendnewsongs"));
                                startActivityForResult(intent, CHECK_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        // Before API 23 there is no per-app grant for system settings to check, so access is
        // reported as available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Kept distinct from request codes 1 to 3 so onActivityResult cannot confuse them.
     */
    private static final int CHECK_SETTINGS = 50;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CHECK_SETTINGS:
                // resultCode is not used. The grant is re-read from canWriteSettings, and when
                // granted the flow resumes at the storage-permission step.
                boolean isGranted = canWriteSettings();
                if (isGranted) {
                    if (pendingRequestCode != -1 && pendingIndex != -1) {
                        setSoundWhenPermitted(pendingRequestCode, pendingIndex);
                    }
                } else {
                    // Not granted: clear pending state
                    pendingRequestCode = -1;
                    pendingIndex = -1;
                }
                break;
            default: break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Denied or empty results set nothing. The pending pair is cleared after every request
        // code, including codes passed to the superclass.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * OK and Cancel both go to the same listener, which tells them apart by its which argument. A
     * cancel goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Static, so all instances of this activity share one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs each time the menu is shown, so the checked radio items follow modes that were
        // changed through the indicator buttons.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                int radioButtonId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(radioButtonId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                // Starts at the off item, so a mode outside the three cases checks "off".
                int radioButtonId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        radioButtonId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        radioButtonId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        radioButtonId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(radioButtonId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shared from the menu, the share item is forced onto the toolbar with its icon;
        // otherwise it is removed.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is captured only when refresh is kept, and a spinner requested earlier is
        // started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument variant belongs to the base activity.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave result false, so they also reach the superclass. Repeat items reach
        // it only when there is no playlist.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The row of the track that the player holds from this list is scrolled into view.
                if (isPlayingThisPlaylist() && audioService.hasTrack() && layoutManager != null) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                    result = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is stored first because installing the expanded list scrolls
                // back to the saved row.
                saveScrollPosition();
                expandPlaylist();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent command = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(command);
                }
                result = true;
                break;
            case R.id.share:
                // Uses the service's now-playing text when it is set and differs from the no-track
                // text, and appends the URL for remote tracks. Without a service track, the list's
                // current item is formatted instead, and an empty result falls back to the app
                // name. For example, text "A" and remote URL u give listening_to("A") + " " + u.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += trackItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, appNameIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,  shareText);
                startActivity(intent);
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
        }

        result = result || super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public void onClick(View v) {
        // Play, pause and stop act only when the service is bound; before binding these taps do
        // nothing.
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands this list to the service and starts at the list's current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent command = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    command.putExtra("com.dalvonix.gfriendnewsongs.extra.TRACK_INDEX", trackIndex);
                    command.putExtra("com.dalvonix.gfriendnewsongs.extra.PLAYER_TYPE", 0);
                    startService(command);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent command = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(command);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent command = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(command);
                }
            } else if (viewId == R.id.prev) {
                // When the player runs this list, prev and next go to the service. Otherwise they
                // only move this list's current index and redraw, so the next play starts from
                // there.
                if (isPlayingThisPlaylist()) {
                    Intent command = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(command);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent command = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(command);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle passes a toast message, unlike the menu items, which pass null.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                // for each.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a list isSameAs this one, whatever its playback state.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Finds the service's current track in newPlaylist, first by item and then by URL, and
        // makes it the current index when valid. The service's playback state is copied too. The
        // matches test uses the field playlist, which both callers set to newPlaylist beforehand.
        // If the service holds an unrelated list, nothing is handed over. For example, a service
        // at index 5 whose item at 5 is no longer its current item, with that item found at 3 in
        // newPlaylist, sets index 3.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copied so the new list reports the service's state to anything that reads it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The visibility the next blink tick applies; it flips on each tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    /**
     * Each tick flips timeCurrent between visible and invisible, and BlinkController decides the
     * timing.
     */
    private BlinkController blinkTimer = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (timeCurrent != null) {
                        if (blinkVisible) {
                            timeCurrent.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrent.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Reposts itself one second later through the seek bar while the service plays, so the loop
     * ends after the first tick with the player not playing. A position of -1 is written to the
     * bar as it is, with the time text shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackPosition = audioService.getCurrentPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setTimeCurrent(TimeFormatter.format(trackPosition));
                    } else {
                        seekBar.setProgress(trackPosition);
                        setTimeCurrent("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the bar up again on each call and enables it only while the service holds this list.
     * With a track it sets max to the duration, shows position and total (0:00 for -1), fills an
     * empty title and starts the one-second loop when playing. It then installs the change
     * listener and updates play and pause.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                // Not playing anything
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Have a current track
                    seekBar.setMax(audioService.getDuration());

                    // A null trackTitle marks the title view as not looked up since onStop or
                    // playTrack, so the service's text is shown again.
                    if (trackTitle == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int trackPosition = audioService.getCurrentPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setTimeCurrent(TimeFormatter.format(trackPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int durationInMS = audioService.getDuration();
                    if (durationInMS != -1) {
                        setTimeTotal(TimeFormatter.format(durationInMS));
                    } else {
                        setTimeTotal("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service runs this list. The time
                        // text follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once, unless a connection exists or a bind is still pending. BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.dalvonix.gfriendnewsongs.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dalvonix.gfriendnewsongs.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBindRequested lets onStop unbind even when the connection never arrived.
        if (!cacheBound) {
            cacheBindRequested = true;
            bindService(new Intent("com.dalvonix.gfriendnewsongs.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, which onStop
        // restores, so no receiver is registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvonix.gfriendnewsongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvonix.gfriendnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvonix.gfriendnewsongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvonix.gfriendnewsongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvonix.gfriendnewsongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvonix.gfriendnewsongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvonix.gfriendnewsongs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvonix.gfriendnewsongs.Audio308965.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvonix.gfriendnewsongs.Audio308965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvonix.gfriendnewsongs.Audio308965.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvonix.gfriendnewsongs.Audio308965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvonix.gfriendnewsongs.Audio308965.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Draws the bar from whatever service reference is still held; the connection callback
        // redraws it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable list unless the manager is already saving.
        if (playlistExpandable && !Audio308965_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Stops the sync pass so it does not run on while the services are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these view references makes the next use look them up again after the next
        // onStart.
        trackTitle = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to read the stored JSON list. maxAgeMillis limits its age: onCreate
        // passes 0 when track info was showing or pending and one day otherwise.
        Intent intent = new Intent("com.dalvonix.gfriendnewsongs.Audio308965.PlaylistManager.action.LOAD", null, this, Audio308965_PlaylistManager.class);
        intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.FILENAME", "Audio308965_playlist.json");
        intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager's static slot with a trackless list carrying this screen's name, owner and
     * modes. It then passes the four resource array ids and asks the manager to expand and then
     * save to the same JSON file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvonix.gfriendnewsongs.Audio308965.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio308965_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio308965/playlist_791898_679314_308965";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio308965_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio308965_track_files);
        intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio308965_track_titles);
        intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio308965_track_descriptions);
        intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio308965_track_types);
        intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.FILENAME", "Audio308965_playlist.json");
        intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The list reaches the manager through the static slot, which is set before the SAVE intent is
     * sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvonix.gfriendnewsongs.Audio308965.PlaylistManager.action.SAVE",
                null, this, Audio308965_PlaylistManager.class
        );
        intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.FILENAME", "Audio308965_playlist.json");
        Audio308965_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart. EXPANDED expands again, SAVED reloads
        // with the one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio308965_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change instance is being retained, until onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list shown on screen. After playbackConnection adopts the service's list it may be the
     * very object the service holds, so changes to it affect playback.
     */
    private Playlist playlist;
    /**
     * Creates the adapter on the first call and swaps its list on later calls, then scrolls to the
     * saved listIndex, which is 0 if none was stored.
     */
    private void refreshList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(
                        new TrackListAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio308965
                        )
                );
            } else {
                TrackListAdapter adapter = (TrackListAdapter)recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Plays the first track once if the player is idle, or paused on a different list; the
            // flag is cleared either way.
            if (autoStartPending && playlist != null && audioService != null) {
                boolean isRunningList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isPaused() && !isRunningList)) {
                    playTrack(0);
                }
                autoStartPending = false;
            }
        }
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise records the request so
     * onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any recorded request, so a menu created later shows no spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Applies the mode to the service and this list, redraws the indicator and commits the mode
     * under REPEAT_MODE in the shared preferences that getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.dalvonix.gfriendnewsongs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Preferences always decide. With a readable file an absent key yields OFF, so the playlist
     * and service fallbacks run only when getSharedPreferences returns null. A stored name outside
     * RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.dalvonix.gfriendnewsongs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String resultName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(resultName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                // Ultimate fallback
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Shuffling reorders this list first. The service list is shuffled separately only when
     * sameContents reports false, so a shared or matching list is shuffled once. Turning shuffle
     * off only changes the mode fields.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            boolean isSameList = false;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    isSameList = servicePlaylist.sameContents(playlist);
                }
                if (!isSameList) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.dalvonix.gfriendnewsongs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same rules as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.dalvonix.gfriendnewsongs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String resultName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(resultName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                // Ultimate fallback
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode currentShuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE only recolors and keeps the current drawable; the other cases reset the icon
            // and use the inactive color.
            switch (currentShuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode currentRepeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and ONE_TRACK use the accent, OFF
            // the inactive color.
            switch (currentRepeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean isRunning) {
        // Exactly one of play and pause is visible, and pause shows only when isRunning is true
        // and the service plays this list.
        boolean showPause = false;
        if (isRunning && isPlayingThisPlaylist()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick successive messages replace the text instead of
            // queueing toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    private Toast toast = null;

    /**
     * Must differ from DIALOG_TRACK_INFO, since both ids go through the same showDialog calls.
     */
    final int TRACK_INFO_PROGRESS = 3;
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section's heading, line and text are shown together when its value is non-empty
        // and hidden together otherwise.
        if (id == DIALOG_TRACK_INFO) {
            // The fields hold what showTrackInfo or a callback stored. Without showingTrackInfo
            // the view is left as it was.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View divider = trackInfoView.findViewById(R.id.artist_heading);
                    View lineBar = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (lineBar != null) {
                            lineBar.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (lineBar != null) {
                            lineBar.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    divider = trackInfoView.findViewById(R.id.album_heading);
                    lineBar = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (lineBar != null) {
                            lineBar.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (lineBar != null) {
                            lineBar.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    divider = trackInfoView.findViewById(R.id.year_heading);
                    lineBar = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (lineBar != null) {
                            lineBar.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (lineBar != null) {
                            lineBar.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineBar = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (lineBar != null) {
                            lineBar.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (lineBar != null) {
                            lineBar.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    divider = trackInfoView.findViewById(R.id.description_heading);
                    lineBar = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (lineBar != null) {
                            lineBar.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable so it runs after
                            // the new text has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (lineBar != null) {
                            lineBar.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS) {
            // Preparing this dialog is what starts the fetch, so each
            // showDialog(TRACK_INFO_PROGRESS) begins one request for the pending track.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Live streams use the stats task unless their URL equals lastBadHtml. In that case
                // the empty metadata is shown at once.
                if (trackItem.streamInfo.isLive()) {
                    String html = trackItem.url;
                    boolean isNew = isNewHtml(html);
                    if (isNew) {
                        pendingTrackItem = trackItem;
                        MetadataFetchTask.Callback listener = new Audio308965_StreamMetadataCallback(this, trackItem);
                        MetadataFetchTask getInfoTask = new MetadataFetchTask(listener);
                        trackInfoLoader = getInfoTask;
                        getInfoTask.execute(new String[]{trackItem.url});
                    } else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    // For non-live tracks, assets are opened under playlist.folder when it is set:
                    // folder "audio" with URL "a.mp3" opens "audio/a.mp3". Any other track is
                    // fetched from its URL by HtmlFetchTask.
                    pendingTrackItem = trackItem;
                    TrackInfoCallback listener = new Audio308965_TrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoLoader = assetTask;
                        try {
                            String trackFilePath = trackItem.url;
                            String folderName = playlist.folder;
                            if (folderName != null && !"".equals(folderName)) {
                                trackFilePath = folderName + "/" + trackFilePath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackFilePath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // On a missing asset only the title and description are shown, from a posted
                            // runnable, after this dialog preparation has returned.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio308965_ItemInfoFallback(this, trackItem));
                            }
                        }
                    } else {
                        HtmlFetchTask getInfoTask = new HtmlFetchTask(listener);
                        trackInfoLoader = getInfoTask;
                        getInfoTask.execute(new String[]{trackItem.url});
                    }
                }
            } else {
                // With no pending track the progress dialog has nothing to wait for. It is removed
                // on the next loop, and a toast says no track info could be had.
                if (handler != null) {
                    handler.post(new Audio308965_TrackInfoFailure(this));
                }
            }
        }
    }

    private TextView trackTitle;

    /**
     * Maps a RingtoneManager type to its display name; any other value throws, so callers pass
     * only the three types.
     */
    private String getSoundTypeName(int type) {
        String result = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+type);
        }
        return result;
    }

    /**
     * Null until cacheConnection connects; actions that need it send service intents instead, or
     * do nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound, cacheBindRequested;
    private CacheSession cacheBinding;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Makes the index current in this list, hands the list to the service and sends a play command
     * carrying that index. Only a row the adapter can return is played, and with no service
     * reference nothing happens. When the service is not yet bound, the same command intent is
     * used to bind; otherwise the seek bar is refreshed at once.
     */
    private void playTrack(int trackIndex) {
        // Start playback
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter audioAdapter = (TrackListAdapter)recycler.getAdapter();
        AudioItem item = null;
        if (audioAdapter != null) {
            item = audioAdapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayOnLoad(false);

                Intent command;
                command = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                command.putExtra("com.dalvonix.gfriendnewsongs.extra.TRACK_INDEX", trackIndex);
                startService(command);

                // Cleared so the next updateSeekBar shows the new track's title from the service.
                trackTitle = null;

                if (!serviceBound) {
                    // Try to bind to service
                    serviceBinding = true;
                    bindService(command, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept in step with the shown title even when the view cannot be found.
        statusText = title;
        if (trackTitle == null) {
            trackTitle = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    private void setTimeTotal(String totalTime) {
        // The view is looked up lazily and cached; setTimeCurrent does the same for timeCurrent.
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(totalTime);
        }
    }

    private void setTimeCurrent(String currentTime) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(currentTime);
        }
    }

    /**
     * Checks external storage, a valid non-live item, and telephony when a ringtone is requested.
     * It then hands the item, the list folder and the type to SetRingtoneService, and each failure
     * shows its own toast.
     */
    private void setAsSound(int itemPosition, int soundTypeFlag) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                }
                if (item != null) {
                    if (item.streamInfo.isLive()) {
                        String soundTypeName = getSoundTypeName(soundTypeFlag);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundTypeFlag == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvonix.gfriendnewsongs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvonix.gfriendnewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvonix.gfriendnewsongs.SetRingtoneService.RINGTONE_TYPE", soundTypeFlag);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(soundTypeFlag);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1, meaning no row is fully visible, is stored as 0. The list's playback state name
            // and current index are stored alongside it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * For example, title "T", album "A", year "2001", no artist, on a local item gives
     * listening_to("T (A, 2001)"). A titled remote item gets its URL appended after a space, and
     * an untitled item uses its URL alone or an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String baseText = "";
        if (item != null) {
            baseText = item.title;
            if (baseText != null && baseText.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String details = "";
                    if (hasAlbum) {
                        details = album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", "+year;
                        }
                    } else if (hasArtist) {
                        details = artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else {
                        details = year;
                    }
                    baseText += " ("+details+")";
                }
                if (item.isRemote()) {
                    if (baseText.length() > 0) {
                        baseText += " ";
                    }
                    baseText += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    baseText = item.url;
                } else {
                    baseText = "";
                }
            }
        } else {
            baseText = "";
        }

        return getString(R.string.listening_to, baseText);
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clears the loading state at once. Then, on the UI handler, it removes the progress
        // dialog, fills the dialog fields and shows DIALOG_TRACK_INFO. Artist, album and year are
        // blanked so those sections are hidden.
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS);
                    String lineSeparator = System.getProperty("line.separator");
                    // Compared by reference with TrackMetadata.empty(), so only real metadata
                    // adds the station name and listener lines.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined with the platform line separator: online or offline,
                        // current and unique listeners, peak, max, and bitrate.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private boolean isNewHtml(String url) {
        // False for a null URL or for the URL recorded in lastBadHtml.
        boolean isNew = url != null && !url.equals(lastBadHtml);
        return isNew;
    }

    // Audio308965_TrackInfoCallback and Audio308965_ItemInfoFallback end the loading phase with these
    // two, as showTrackInfo does inline.
    static void resetTrackInfo(Audio308965 activity) {
        activity.trackInfoLoader = null;
        activity.pendingTrackItem = null;
    }

    static void resetTrackInfoScroll(Audio308965 activity) {
        // Lets a callback open the dialog scrolled to the top.
        activity.trackInfoScrollY = 0;
    }

    private static final int DIALOG_TRACK_INFO = 2;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running task and drops the pending track.
                        // removeDialog discards the dialog so the next request creates a fresh
                        // one. With no task running, the cancel does nothing further.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Current sync pass, replaced on each cache connection and cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The app-name string id for the share text, -1 until onCreate reads it from ThemeHelper.
     */
    int appNameIndex = -1;
}
