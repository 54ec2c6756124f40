/*
 * Shows a fixed set of audio tracks as a list and plays them through a bound player service, while
 * a bound download-cache service is kept in step with the same list. onCreate either builds the
 * playlist directly from resource arrays or asks a playlist manager service to load or expand it.
 * The manager's results come back as broadcasts to PlaylistManagerReceiver, which swaps in the new
 * playlist, hands it to the player and redraws the RecyclerView. onStart binds both services and
 * registers the receivers, and onStop releases them. Player broadcasts drive the play and pause
 * buttons, the seek bar, the blinking time and the title, and the per-track context menu routes
 * ringtone, share, track-info and download actions through permission checks, dialogs and
 * services.
 */
package com.dalvonix.gfriendnewsongs;

import android.Manifest;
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
 * The adapter is built in refreshList with this activity passed for all three listener roles. Row
 * taps therefore arrive in onTrackSelected and long-press menus in onCreateTrackContextMenu, while
 * the control buttons call onClick.
 */
public class Audio308925 extends AndromoActivity implements
        View.OnClickListener, TrackListAdapter.TrackSelectionListener, TrackListAdapter.TrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent of the "material" kind
     * can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * Walks the whole playlist in the background and brings each track's cache entry in line with
     * what is on disk and what the player is doing. It returns a Boolean saying whether any entry
     * was rewritten, and onPostExecute redraws the list only in that case. The activity field must
     * be set before execute, because doInBackground dereferences it without a null check;
     * cacheConnection does this right after binding.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Back-reference assigned by cacheConnection; every read of the playlist and of both
         * services goes through it.
         */
        Audio308925 activity;
        @Override
        protected final Object doInBackground(Object params[]) {
            // Set to true by any setDownloaded or setStatus call below; the result decides whether
            // the list gets redrawn.
            boolean changed = false;
            // Without a playlist or a bound cache there is nothing to reconcile, and the task
            // returns false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both policy flags are read once per run, so a change made while the loop runs
                // only takes effect on the next sync.
                boolean cleanupMode = CachePolicy.getShouldKeepCached();
                boolean queueMode = CachePolicy.getShouldAutoDownload();
                // With the player bound, play states are reconciled as well as download flags; the
                // else branch further down only checks download flags.
                if (activity.audioService != null) {
                    // The player's current item counts only when the player holds this same list.
                    // Otherwise the item from AudioItem.empty() is compared against instead, so no
                    // track of this list is treated as current.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        // The cancelled flag is checked for each track, so the cancel(true) in
                        // onStop stops the walk at the next track instead of finishing the list.
                        if (!isCancelled()) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String url = item.url;
                                boolean isCurrentItem = item.isSameAs(currentItem);
                                // Only tracks that already have a cache entry get their download
                                // flag and status checked here. The play-state stamping further
                                // down runs whether or not an entry exists.
                                if (activity.cacheService.contains(url)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(url);
                                    // A downloaded entry is cleared unless the file check ran and
                                    // found the file. When getShouldKeepCached() returns false the
                                    // check is skipped and exists stays false, so the entry is
                                    // marked not downloaded. The same holds for a null or empty
                                    // url.
                                    if (cacheItem.downloaded) {
                                        boolean exists = false;
                                        if (cleanupMode) {
                                            if (activity.cacheService != null && url != null && url.length() > 0) {
                                                exists = new File(activity.cacheService.getFilePath(url)).exists();
                                            }
                                        }
                                        if (!exists) {
                                            activity.cacheService.setDownloaded(url, false);
                                            changed = true;
                                        }
                                    }
                                    CacheItem.CacheState state = cacheItem.state;
                                    // In auto-download mode a QUEUED track starts downloading with
                                    // download(url, false, false). Tracks that are not cacheable
                                    // or that are live streams are left queued.
                                    if (queueMode && state == CacheItem.CacheState.QUEUED) {
                                        if (item.isCacheable() && !item.streamInfo.isLive()) {
                                            activity.cacheService.download(item.url, false, false);
                                        }
                                    } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                            !(isCurrentPlaylist && isCurrentItem)) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                                // The player's current track takes the live state: STREAMING or
                                // PLAYING while playing, chosen by isStreaming, and PAUSED while
                                // paused. In any other player state the status is left as the
                                // checks above set it.
                                if (isCurrentPlaylist && isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    // Player not bound: only the download flags are checked, and playback statuses
                    // stay untouched because there is no player state to compare with.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (!isCancelled()) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String url = item.url;
                                if (activity.cacheService.contains(url)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(url);
                                    if (cacheItem.downloaded) {
                                        boolean exists = false;
                                        if (cleanupMode) {
                                            if (activity.cacheService != null && url != null && url.length() > 0) {
                                                exists = new File(activity.cacheService.getFilePath(url)).exists();
                                            }
                                        }
                                        if (!exists) {
                                            activity.cacheService.setDownloaded(url, false);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
            // Autoboxed to Boolean; onPostExecute casts it back.
            return changed;
        }
        @Override
        protected final void onCancelled() {}
        /**
         * Runs on the UI thread once the walk ends. The cast is sound because doInBackground
         * returns a boolean on every path.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean)obj;
            // A cancelled task makes no UI change, even if it rewrote entries before it stopped.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for one track. The title comes first, followed by whichever of album,
     * artist and year are non-empty, in brackets and joined by ", ". A remote track also gets its
     * url. Without a title the url alone is used, and for a null item the text stays empty. The
     * result is always passed through the listening_to format string.
     */
    private String formatListeningTo(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", no album, artist "A" and year "2001" give "Song (A,
                // 2001)". With only the album "B" the result is "Song (B)". With none of the three
                // the title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // For a remote track the url is appended after a space, so a shared message still
                // points at the stream or file.
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.url;
                }
            } else {
                // With no title, the url is the whole text; with neither, an empty string reaches
                // the format string.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The value -1 means the app-name id has not been looked up yet. onCreate fills it once from
     * ThemeHelper, and the share actions use it for their fallback text.
     */
    int appNameIndex = -1;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row position are held across the
     * confirm dialog, the system permission prompt and the write-settings screen, and the value -1
     * means nothing is pending. Every path that ends the request resets both fields: denial,
     * cancel, dispatch, and the permission result.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;
    /**
     * Sets a track as ringtone, notification or alarm sound once write access to external storage
     * is granted. If access is already granted, it dispatches straight to startSetRingtone.
     * Otherwise it requests the permission, first through a rationale dialog when the platform
     * says one is due, and onRequestPermissionsResult finishes the job using pendingIndex.
     */
    private void ensureStorageAndSetRingtone(final int requestCode, final int position)
    {
        // Stored before any asynchronous step, because the dialog callbacks and
        // onRequestPermissionsResult read these fields rather than the parameters.
        pendingRequestCode = requestCode;
        pendingIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has denied the permission before, the rationale dialog asks first.
            // Only OK goes on to the system prompt; Cancel, other buttons and dismissal clear the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes back unchanged in
                                        // onRequestPermissionsResult, where it selects the
                                        // ringtone type.
                                        ActivityCompat.requestPermissions(Audio308925.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Negative, and any other button value, abandons the
                                        // request, so a later permission result or settings return
                                        // finds nothing pending.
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
                        });
            } else {
                // First request, or a case where no rationale is needed: the system prompt is
                // shown directly, and the pending fields stay set until the result arrives.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1 to 3 map to the three RingtoneManager types; any other code does nothing but
            // still clears the pending state.
            switch (requestCode) {
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request has been dispatched, so nothing stays pending.
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON for this screen, with
     * maxAge in milliseconds as an extra. The answer arrives in PlaylistManagerReceiver as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dalvonix.gfriendnewsongs.Audio308925.PlaylistManager.action.LOAD",
                null, this, Audio308925_PlaylistManager.class);
        // The same file name is used by expandPlaylist and savePlaylistToFile, so all three
        // operations work on one file.
        intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.FILENAME", "Audio308925_playlist.json");
        intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * State of the track-info lookup. trackInfoItem is the track being looked up and is non-null
     * only while loading; trackInfoTask is the running fetch, which can be cancelled. The
     * trackInfo strings fill dialog 2, and onSaveInstanceState stores them so the dialog can be
     * rebuilt after recreation.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream url by isNewHtml. The field is volatile, so a write made on
     * another thread is seen by the UI thread, and onSaveInstanceState carries it across
     * recreation.
     */
    volatile String lastBadHtml;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    View trackInfoView;
    /**
     * Returns true only for a non-null value that differs from lastBadHtml. Example: lastBadHtml
     * null and html "x" give true; html equal to lastBadHtml, or null, gives false.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null && !html.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * The hooks from here through getHandleCustomWindowColor report fixed answers to the base
     * activity for analytics, toolbar and window handling.
     */
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio308925_activity_title); }
    @Override
    protected boolean isDetailActivity() { return false; }
    /**
     * Delegates to the shared themeChecker, with "material" as the kind of parent to look for.
     */
    @Override
    protected boolean isParentReachable() { return themeChecker.isReachable(this, "material"); }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Class names of the possible parent activities, read from a resource array on every call.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Used when the app may not change system settings, which setting a ringtone needs. It keeps
     * the pending request and asks for confirmation. OK opens the system write-settings screen for
     * this package, and the return lands in onActivityResult, which resumes with
     * ensureStorageAndSetRingtone. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingIndex = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // ACTION_MANAGE_WRITE_SETTINGS with a package: data uri opens the
                                // settings page for this app only.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvonix.gfriendnewsongs"));
                                // The result arrives in onActivityResult with request code 50.
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining leaves nothing pending, so onActivityResult cannot
                                // later act on a stale position.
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
                });
    }

    /**
     * One listener serves both buttons; callers tell them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissal by back or by touching outside goes to
     * cancelListener instead, so callers must clear their state in both places.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener
    ) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of the two buttons is visible: Pause while playing, Play otherwise. The state
     * counts as playing only when becauseOfService is true and the player holds this list, so
     * passing false always shows Play. The views are found lazily and cached in the fields.
     */
    private void updatePlayPauseButtons(boolean becauseOfService) {
        boolean playing = false;
        // The second test keeps another screen's playback from switching this screen's button to
        // Pause.
        if (becauseOfService && isPlayingCurrentPlaylist())
            playing = true;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the icon with the accent colour. SEQUENTIAL, and any other value, resets the
     * drawable and tints it with the dimmer tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both this screen's playlist and the player's playlist, redraws the
     * indicator, stores the mode and shows a toast. The stored value is the enum name under
     * PLAYLIST_MODE in the shared AudioActivity preferences file, which is what currentShuffleMode
     * reads back. The options menu passes a null toast, so those changes stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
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
        // The player may hold a different playlist object, or this screen's list through the same
        // reference after onServiceConnected adopted it, so its mode is set separately.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The player's list is reshuffled only when there is no local list or its contents
                // differ from the local one; otherwise the local shuffle above is left to stand.
                // Example: both lists hold the same tracks, so only the local list is shuffled.
                if (playlist == null || !servicePlaylist.sameContents(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // A file shared by name rather than the per-activity getPreferences file, so both modes
        // are read and written under one name.
        SharedPreferences prefs = getSharedPreferences("com.dalvonix.gfriendnewsongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // A null or empty toast text means the change is made quietly.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ALL_TRACKS shows the repeat icon in the accent colour and ONE_TRACK the repeat-one icon in
     * the accent colour. OFF, and any other value, shows the repeat icon in tintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the player and to the local playlist, redraws the indicator and stores
     * the enum name under REPEAT_MODE, the key currentRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        // With no player bound only the local list and the preference change; onServiceConnected
        // reapplies only the indicators, not the player's mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.dalvonix.gfriendnewsongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * An argument of -1 means the accent comes from the toolbar theme's primary text colour. If no
     * toolbar theme is found, the previous accent (initially the field default) is kept. Any other
     * value is used as is. tintColor starts equal to the accent and becomes the theme's secondary
     * text colour when a theme exists. The accent then goes to the play, pause, prev and next
     * icons and the three text views, and tintColor to the shuffle and repeat indicators.
     */
    private void applyColorTheme(int accentColor) {
        // onCreate passes -1, and onToolbarSwatchReady passes its contrast value, which may also
        // be -1.
        if (accentColor == -1) {
            int toolbar_theme_id = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme_id != 0) {
                this.accentColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.getTheme(this, toolbar_theme_id));
            }
        } else {
            this.accentColor = accentColor;
        }
        // Fallback for when the theme lookup below finds no toolbar theme: the indicators then use
        // the accent itself.
        this.tintColor = this.accentColor;

        // Looked up again here because the first lookup only exists inside the -1 branch.
        int toolbar_theme_id = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme_id != 0) {
            tintColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getTheme(this, toolbar_theme_id), this.accentColor);
        }
        // Each view may be missing from the layout, so each tint is guarded separately.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track_title = (TextView) findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(this.accentColor);
        }
        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(this.accentColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators take tintColor here regardless of mode; updateShuffleIndicator and
        // updateRepeatIndicator later set the mode-specific look.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(this.accentColor);
        }
    }

    /**
     * Before onCreateOptionsMenu has run there is no refresh item to expand, so the request is
     * remembered in progressStartPending. onCreateOptionsMenu replays it, and onSaveInstanceState
     * carries it across recreation.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Clears the pending flag even when there is no item, so a later menu creation does not expand
     * it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Decides whether the ringtone option is offered and allowed.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only an explicit
        // PHONE_TYPE_NONE counts as no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts SetRingtoneService for the given row once these checks pass in order: external
     * storage mounted, a playlist exists, the position gives an item, the item is not a live
     * stream, and a ringtone is not being set on a device without telephony. Each failed check
     * shows a long toast instead. The type must be one of the three RingtoneManager types, because
     * getRingtoneTypeName throws on any other value in the toast paths.
     */
    private void startSetRingtone(int position, int type) {
        // Checked first, because the service is handed a track to place as a sound file; without
        // mounted storage the user is told which sound type could not be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // A live stream has no fixed file that could become a sound.
                    if (item.streamInfo.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // The service gets the item, the playlist folder used to resolve asset
                        // paths, and the type. The outcome is broadcast as RINGTONE_SET or ERROR
                        // to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvonix.gfriendnewsongs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvonix.gfriendnewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvonix.gfriendnewsongs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so true is returned; from 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= 23) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * The view is found on first use and cached; a layout without it makes the call do nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playing one row. The local current index is moved, the player is given this playlist,
     * and a play intent carrying TRACK_INDEX is started. recyclerView must already exist, since it
     * is dereferenced unchecked; onCreate sets it. When the item cannot be had from the adapter or
     * no player is bound, only the local index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, so the index refers to the row as the list shows it.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = ((TrackListAdapter) adapter).getItem(index);
        }
        if (item != null && audioService != null) {
            // startIndex 0 and setPlayOnLoad(false) go with every hand-over of this playlist to
            // the player in this activity.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvonix.gfriendnewsongs.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar look it up again and set
            // the title from the player, since that method only sets the title when the view is
            // null.
            trackTitleView = null;
            // If the connection is not up yet, binding with the same intent lets
            // onServiceConnected refresh the controls. Once bound, the seek bar is refreshed at
            // once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its localized label for toasts.
     */
    private String getRingtoneTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Any value outside the three types throws IllegalArgumentException, so callers
                // must pass only those.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so successive messages update the same instance instead of
     * creating new ones.
     */
    private Toast toast = null;
    /**
     * ARGB defaults, kept until applyColorTheme finds theme colours.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true only in onServiceConnected; serviceBindRequested is set as soon as
     * bindService is called. onStop unbinds when either flag is set, and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Feature switches for the context menu entries and the toolbar share action;
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The visibility the next blink tick applies; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * statusText is recorded even when the view is missing, because it is saved across recreation
     * and compared with the no_track text in the receiver.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Null or empty messages are ignored. The first call creates the Toast with an empty text, and
     * later calls replace its text and show it again.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Created with the constructing thread's looper, which for an activity is the main thread, so
     * every Runnable posted here runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays, and shows
     * the refresh action meanwhile. A builder playlist without tracks, carrying the name, source,
     * current modes and owner, is first placed in the manager as its current playlist. The manager
     * then gets the four array ids and is told to save once expanding is done. PLAYLIST_EXPANDED
     * or ERROR_EXPANDING later hides the refresh action.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvonix.gfriendnewsongs.Audio308925.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio308925_PlaylistManager.class);
        // The same name and settings as the playlist built in onCreate, so both paths describe the
        // same list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio308925/playlist_791898_679314_308925";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio308925_PlaylistManager.setCurrentPlaylist(builder.build());
        // Resource ids are passed rather than contents; the manager reads the arrays itself.
        intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio308925_track_files);
        intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio308925_track_titles);
        intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio308925_track_descriptions);
        intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio308925_track_types);
        intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.FILENAME", "Audio308925_playlist.json");
        // With this flag the manager saves after expanding, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylistToFile itself.
        intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Visible until PlaylistManagerReceiver calls hideRefreshAction, or until onStop does.
        showRefreshAction();
    }

    /**
     * Reads REPEAT_MODE from the shared AudioActivity preferences, with OFF as the default. Since
     * getString then always returns a name, the fallback to the playlist, the player or OFF is
     * only reached when the preferences object is null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.dalvonix.gfriendnewsongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The same lookup as currentRepeatMode, for PLAYLIST_MODE, with SEQUENTIAL as the default and
     * as the final fallback.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.dalvonix.gfriendnewsongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the list scroll position and this playlist's playback state and current index in the
     * per-activity preferences. refreshList later scrolls back to listIndex. Nothing is written
     * before the layout manager exists.
     */
    private void savePlaybackPrefs() {
        if (layoutManager != null) {
            // This returns -1 when no row is fully visible, for example a single row taller than
            // the screen; 0 is stored then, so refreshList scrolls to the top.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        // The state is stored by enum name, and the index may be -1 if the
                        // playlist has no current track.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever both exist and the player's playlist isSameAs this one, whether playing,
     * paused or stopped. Player broadcasts and the prev and next buttons use it to decide whether
     * they affect this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Whether the track resources need the manager to expand them. It decides between loading and
     * building in onCreate, and it gates the save in onStop and the reload in onRestart.
     * onSaveInstanceState carries it across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * progressStartPending replays a refresh-action expand once the menu exists. needRefreshAction
     * keeps the refresh item in the menu; it is true only for an expandable list.
     */
    private boolean progressStartPending;
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is meant to be visible; OK or cancel clears it, and onCreate restores
     * it.
     */
    boolean showingTrackInfo;

    /**
     * This screen's list. onServiceConnected may replace it with the player's own instance when
     * both are the same list, so that both then share one object.
     */
    private Playlist playlist;

    /**
     * Set in onServiceConnected and nulled in onDestroy. onServiceDisconnected only clears
     * serviceBound and leaves this reference in place.
     */
    private AudioService audioService;

    /**
     * The binding flags follow the same pattern as serviceBound and serviceBindRequested and are
     * released in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound, cacheBindRequested;

    private CacheSession cacheConnectionBinding;

    /**
     * Cached views. onStop nulls the seek bar and the title view so they are looked up again after
     * a restart, and updateSeekBar always looks the seek bar up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * Non-null from cache connection until onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    // Blinks the current time while playback is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current flag and then flips it, so the time alternates between
            // visible and invisible. With no time view the flag stays as it is.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Last toolbar swatch colour, applied as the background of the control bar.
     */
    private int toolbarColor;
    private String statusText;

    /**
     * On connect the player reference is taken from the binder, the controls are refreshed, and
     * the time starts blinking if playback is paused. The two playlists are then reconciled. If
     * the player holds a non-empty list that isSameAs this one, the player's instance is adopted
     * and shown. If it holds nothing or an empty list, it is given this list. A different
     * non-empty list is left alone. Finally the indicators are redrawn from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iservice) {
            // Binders returned here carry the service in their reference field.
            ServiceBinder binder = (ServiceBinder) iservice;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused player restores the blinking time even though no state broadcast arrives on
            // connect.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty player list is treated like no list, so this screen's list is
                    // handed over.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Adopting the player's object keeps its current index and order, such as
                        // a shuffle made earlier, visible in the rows.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);
                            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // Gives the idle player this screen's list without starting playback.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                    }
                    // A refresh that was waiting for the player starts track 0 now.
                    if (refreshPending) {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
            }
            // The indicators come from the stored preferences, not from the player's list.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Once bound, the cache switches to this screen's file and a fresh CacheSyncTask reconciles
     * its entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iservice) {
            ServiceBinder binder = (ServiceBinder) iservice;
            cacheService = (AudioCacheService) binder.reference.get();
            cacheServiceBound = true;
            // The switch is made before the sync task starts, so the task's lookups run against
            // Audio308925_cache.dat.
            cacheService.switchCache("Audio308925_cache.dat");
            // With the cache bound, this list's cache entries are brought in line with the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio308925.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // cacheService keeps its last reference, as with the player connection.
            cacheServiceBound = false;
            cacheConnectionBinding = null;
        }
    };

    /**
     * Its onReceive has an empty body.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles player broadcasts. Nothing is done unless the player holds this screen's list, so
     * playback started from another screen leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A screen with a different list keeps its own controls unchanged.
            if (isPlayingCurrentPlaylist()) {
                if ("com.dalvonix.gfriendnewsongs.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.dalvonix.gfriendnewsongs.extra.STATE");
                    // valueOf throws on a state name that is not a PlaybackState constant, and on
                    // a missing extra.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    switch (playbackState) {
                        // A new track is loading: show its title, put the seek bar and time back
                        // to zero, and keep the time steadily visible.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // updateSeekBar also starts the one-second progress polling while playing.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // updatePlayPauseButtons(false) shows Play, and the blinking time marks
                        // the pause.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // The seek bar is looked up again here because onStop nulls it.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked unless it already shows the no_track text, so
                            // that text survives a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows show per-track state, so every state change redraws the whole list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dalvonix.gfriendnewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra gives 0; the bar and the label move together.
                        int position = intent.getIntExtra("com.dalvonix.gfriendnewsongs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.dalvonix.gfriendnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.dalvonix.gfriendnewsongs.extra.NOW_PLAYING_TEXT");
                    // An empty text turns into no_track. A non-empty text is blanked while the
                    // player is stopped and the title does not already read no_track, which
                    // matches the Stopped handling above.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ("com.dalvonix.gfriendnewsongs.broadcast.ERROR".equals(action)) {
                    // Errors replace the title; a missing message is ignored.
                    String text = intent.getStringExtra("com.dalvonix.gfriendnewsongs.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Moves the seek bar and time label to the player's position and runs again every 1000 ms
     * while the player is playing. Scheduling goes through seekBar.postDelayed, so it runs on the
     * UI thread, and it stops as soon as isPlaying turns false.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is passed to the bar as is, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling depends only on the player's state, so pausing ends the
                    // polling.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Brings the seek bar, the times and the buttons in line with the player. The bar is enabled
     * only while the player holds this list. With a track loaded, it gets the duration as its
     * maximum, the current position, the total time, and starts polling if playing. A seek
     * listener is installed each time. In every other case the bar is disabled.
     */
    private void updateSeekBar() {
        // Always looked up again, since onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean controlsEnabled = false;
            if (audioService != null) {
                // Another screen's playback leaves this bar disabled.
                if (isPlayingCurrentPlaylist()) {
                    controlsEnabled = true;
                    seekBar.setEnabled(true);
                    if (audioService.hasTrack()) {
                        seekBar.setMax(audioService.getDuration());
                        {
                            // The title is set from the player only when the cached view is null,
                            // which playTrackAt and onStop arrange by clearing it.
                            if (trackTitleView == null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                        }
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                        int duration = audioService.getDuration();
                        if (duration != -1) {
                            setTotalTimeText(TimeFormatter.format(duration));
                        } else {
                            setTotalTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                    // Replacing the listener on each refresh keeps only one in place. The user's
                    // drags seek only while this list is playing, but the label follows the thumb
                    // either way.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Progress set by code, from polling or broadcasts, is ignored, so
                            // only user drags seek.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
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
                    // isPlaying is passed as becauseOfService; since this list is current here,
                    // Pause shows exactly while playing.
                    updatePlayPauseButtons(audioService.isPlaying());
                }
            }
            // Reached when no player is bound or it holds another list.
            if (!controlsEnabled) {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Builds the screen. It inflates the control bar and wires its buttons, sets up the list,
     * restores saved state, and then gets the playlist. An expandable list goes to the manager
     * unless a load is already running; a plain list is built at once from the resource arrays.
     * Last it connects volume keys to music, records the rotation and applies the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio308925_activity_title);
        // The control bar is a ViewStub in the main layout, filled from music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking a
            // new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause, prev, next and both indicators all route to onClick; any of them may be
        // missing from the layout.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton icon = (ImageButton) findViewById(R.id.prev);
        if (icon != null)
            icon.setOnClickListener(this);

        icon = (ImageButton) findViewById(R.id.next);
        if (icon != null)
            icon.setOnClickListener(this);

        icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null)
            icon.setOnClickListener(this);

        icon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (icon != null)
            icon.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not change with its contents, so the RecyclerView can skip a
        // relayout of itself when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up only once per instance.
        if (appNameIndex == -1)
            appNameIndex = ThemeHelper.getAppNameId(this);
        boolean gotTrackInfo = false;
        // Restores the track-info and refresh state saved by onSaveInstanceState; the keys must
        // match there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling must match the one used in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a lookup was running when the activity was recreated.
            if (trackInfoItem != null) {
                gotTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back into the view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A new instance never auto-starts playback from a leftover flag.
        refreshPending = false;
        // If the manager is still loading from an earlier instance, its broadcast will deliver the
        // playlist, so no new request is sent.
        if (!Audio308925_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio308925_track_types,
                    R.array.Audio308925_track_files);
            // A max age of 0 is passed while track info is showing or being fetched, and one day
            // otherwise.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is one day. When track info is showing or being fetched, 0 is passed
                // instead.
                loadPlaylist(showingTrackInfo || gotTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Plain case: the playlist is built directly from the four track arrays with the
                // stored modes, and shown right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio308925/playlist_791898_679314_308925";
                Playlist.PlaylistBuilder trackBuilder = builder.withTracks(
                        this,
                        R.array.Audio308925_track_files,
                        R.array.Audio308925_track_titles,
                        R.array.Audio308925_track_descriptions,
                        R.array.Audio308925_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = currentRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                // Shows the list and scrolls to the saved row; the player gets this list in
                // onServiceConnected.
                refreshList();
            }
        } else {
            // Expandability is computed only on a fresh start; after recreation the value saved in
            // onSaveInstanceState is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio308925_track_types,
                        R.array.Audio308925_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand still running shows the refresh action until its broadcast hides it.
            if (Audio308925_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.setupAds(this, adContentLayout);
        // Rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes the colours come from the toolbar theme; onToolbarSwatchReady may apply them
        // again later.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 shows the gathered track info, and dialog 3 is the progress dialog shown while it
     * is fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                // Cancelling the progress dialog stops the fetch. The dialog is removed, not just
                // dismissed, so the next showDialog(3) builds it again and onPrepareDialog starts
                // a new lookup.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Nothing is done when no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For id 2 the dialog view is filled from the trackInfo fields. For id 3 the lookup for
     * trackInfoItem starts, and its callbacks later call showTrackInfo or reset the state.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // If showingTrackInfo is false, the view keeps its earlier content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section (artist, album, year, stream stats, description) shows its heading,
                // divider and text only when its value is non-empty; otherwise all three are
                // hidden.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView body = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setText(trackInfoArtist);
                        body.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                body = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setText(trackInfoAlbum);
                        body.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                body = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setText(trackInfoYear);
                        body.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                body = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setText(trackInfoShoutcast);
                        body.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                body = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setText(trackInfoDescription);
                        body.setVisibility(View.VISIBLE);
                        // The saved scroll offset belongs to the description view, so it is
                        // restored here.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling at once could be clipped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live stream gets a metadata fetch if its url passes isNewHtml, and otherwise empty
            // metadata at once. An asset track is read through an AssetFileDescriptor; any other
            // track has its url fetched as HTML. The task is stored in trackInfoTask so the
            // progress dialog can cancel it.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams have their stream metadata looked up rather than file tags.
                if (item.streamInfo.isLive()) {
                    boolean startTask = false;
                    // A url equal to lastBadHtml skips the fetch and shows the basic info straight
                    // away.
                    if (isNewHtml(item.url)) {
                        startTask = true;
                    }
                    if (startTask) {
                        trackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio308925_StreamMetadataCallback(this, item));
                        trackInfoTask = task;
                        task.execute(item.url);
                    } else {
                        // Empty metadata makes showTrackInfo fill in only the title and
                        // description.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback cb = new Audio308925_TrackInfoCallback(this, item);
                    // Assets sit inside the package, so they are opened through the AssetManager
                    // instead of by url.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(cb);
                        trackInfoTask = task;
                        try {
                            String assetPath = item.url;
                            // Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves the url unchanged.
                            if (playlist.folder != null && !"".equals(playlist.folder)) {
                                assetPath = playlist.folder + "/" + assetPath;
                            }
                            // openFd throws IOException when the path does not exist in the
                            // assets.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        } catch (IOException e) {
                            // The lookup ends here, so the loading state is cleared before the
                            // fallback is posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // The dialog then shows only the title and description.
                            if (uiHandler != null) {
                                uiHandler.post(new Audio308925_ItemInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Any other track, local or remote, has its url fetched.
                        HtmlFetchTask task = new HtmlFetchTask(cb);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed on the next main-loop
                // pass and a toast says no track info could be had.
                if (uiHandler != null) {
                    uiHandler.post(new Audio308925_TrackInfoFailure(this));
                }
            }
        }
    }

    /**
     * Receives the result of a stream lookup. The loading state is cleared at once, and everything
     * else runs in a Runnable posted to the UI thread: the progress dialog is removed, the dialog
     * fields are filled and dialog 2 is shown. Artist, album and year are always cleared on this
     * path, and only the title, stream stats and description are filled.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Cleared before the post, so a cancel that runs in between finds no task.
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            // Posting keeps the dialog calls on the UI thread whatever thread the callback runs
            // on.
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 closes it, and its next use builds it again.
                    removeDialog(3);
                    String nl = System.getProperty("line.separator");
                    // An identity comparison: only the exact instance returned by
                    // TrackMetadata.empty() counts as empty, and null does as well.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // Example: title "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune", using the platform line separator.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum and bitrate, each formatted through its string resource.
                        trackInfoShoutcast =
                                ((metadata.online != 0) ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + nl +
                                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata has no artist, album or year, so those sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    // Audio308925_TrackInfoCallback and Audio308925_ItemInfoFallback end the loading phase with these
    // two, as showTrackInfo does inline.
    static void resetTrackInfo(Audio308925 activity) {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    /**
     * Resets the track-info dialog's saved scroll offset to the top.
     */
    static void resetTrackInfoScroll(Audio308925 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Binds the player if it is neither bound nor requested, and binds the cache if it is not
     * bound. It registers the player, ringtone and playlist-manager receivers if they are missing,
     * then refreshes the seek bar. onStop undoes all of this, so this runs again on every return
     * to the foreground.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Checking the request flag too stops a second bind while the first is still connecting.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.dalvonix.gfriendnewsongs.audio.action.START", null, this, AudioService.class);
            // The bind intent asks for player type 0. BIND_AUTO_CREATE starts the service if it is
            // not running.
            intent.putExtra("com.dalvonix.gfriendnewsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Only the bound flag is checked here, so a bind still connecting is requested again.
        if (!cacheServiceBound) {
            cacheBindRequested = true;
            bindService(new Intent("com.dalvonix.gfriendnewsongs.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The filter covers state, now-playing text, position, track change and error broadcasts
        // in the default category.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvonix.gfriendnewsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvonix.gfriendnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvonix.gfriendnewsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvonix.gfriendnewsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvonix.gfriendnewsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.dalvonix.gfriendnewsongs.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.dalvonix.gfriendnewsongs.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter2);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.dalvonix.gfriendnewsongs.Audio308925.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter2.addAction("com.dalvonix.gfriendnewsongs.Audio308925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter2.addAction("com.dalvonix.gfriendnewsongs.Audio308925.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter2.addAction("com.dalvonix.gfriendnewsongs.Audio308925.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter2.addAction("com.dalvonix.gfriendnewsongs.Audio308925.PlaylistManager.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter2);
            }
        }
        // Refreshes the controls straight away, ahead of the service connection.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters all three receivers, drops cached views and hides the
     * refresh action. Everything set up in onStart is released here, so nothing stays registered
     * while the screen is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable lists are kept in the JSON file; the plain list is rebuilt from
        // resources each time.
        if (playlistExpandable) {
            if (!Audio308925_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }

        // cancel(true) also makes the sync loop stop at its next track check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService throws for a connection that was never bound, so the flags guard it. A
        // bind still connecting is released here as well.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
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

        // These views are looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Builds the per-track menu. Each entry's group id is the action code and its item id is the
     * row position, which onContextItemSelected reads back. An invalid position gives an empty
     * menu. Track info is offered only when the item exists, and the ringtone entry only with
     * telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is handled as track info in onContextItemSelected.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without telephony a ringtone would be refused in startSetRingtone, so the entry is
            // left out.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter and asks it to save to
     * the shared JSON file. The manager answers with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.dalvonix.gfriendnewsongs.Audio308925.PlaylistManager.action.SAVE", null, this, Audio308925_PlaylistManager.class);
        intent.putExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.FILENAME", "Audio308925_playlist.json");
        // Set before the intent starts the service, so the manager saves this playlist.
        Audio308925_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the playlist in the RecyclerView and scrolls to the saved row. If refreshPending is
     * set and the player is bound, track 0 starts when the player is idle, or when it is paused on
     * another list; the flag is then cleared.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once and later only given the new playlist, which keeps its
            // listeners and row layout.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio308925
                ));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // listIndex was written by savePlaybackPrefs; 0 when absent.
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                int listIndex = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // The flag stays set when there is no playlist or no player, so the next connection
            // can act on it.
            if (refreshPending) {
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Playback that is running, or paused on this list, is left alone.
                    if (audioService.isIdle() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    /**
     * The empty body means the base class's version of this hook does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the options menu. Share is kept as an always-shown icon or removed, and refresh is
     * kept only when needRefreshAction is true, in which case any expand that was waiting for the
     * menu is replayed. The base class's three-argument variant gives the return value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareActionEnabled is true here, so the share branch runs.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is only valid once this runs; showRefreshAction depends on it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class's three-argument variant, passing the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private MenuItem refreshMenuItem;

    /**
     * Ticks the radio items matching the stored shuffle and repeat modes each time the menu opens,
     * so changes made through the indicator buttons show here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Any non-SEQUENTIAL mode ticks the on item.
                int menuItemId = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                switch (currentRepeatMode()) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cancels a running track-info fetch and drops the item and player references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Later callbacks find no player once the activity is destroyed.
        audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen opened by requestWriteSettingsPermission.
        if (requestCode == 50) {
            // With the permission now granted, the saved request continues through the storage
            // check. A pending value of -1 means nothing was waiting, and nothing happens then.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingIndex != -1) {
                    ensureStorageAndSetRingtone(pendingRequestCode, pendingIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Defers entirely to the base class.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the whole list to the player at its current index, while
     * pause and stop go to the player. Prev and next go to the player while it holds this list;
     * otherwise they only move the local selection. Shuffle toggles between the two modes, and
     * repeat steps OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands over this screen's list, replacing whatever the player
                    // held.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    intent.putExtra("com.dalvonix.gfriendnewsongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvonix.gfriendnewsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the player holds this list the rewind action goes to it; what rewind means
                // is up to the player.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Not playing this list: only the local current index moves, and the rows are
                    // redrawn to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle with a toast, unlike the silent options-menu items.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: from OFF one tap gives ONE_TRACK, the next ALL_TRACKS and the next OFF,
                // each with its toast.
                switch (currentRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles context-menu picks. The item id carries the row position and the group id the
     * action. Groups 1 to 3 set a sound through the permission chain, 4 shares and 6 shows info.
     * Groups 11 to 19 cover downloads, playback of one row, progress reset and deletion. Unknown
     * groups, and a position of -1, go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int positionIndex = item.getItemId();
        // An item id of -1 carries no row position and is left to the base class.
        if (positionIndex != -1) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        // Settings permission comes first and storage second. Example: ringtone on
                        // API 23 without write-settings access calls
                        // requestWriteSettingsPermission(1, pos), which opens the settings screen.
                        // onActivityResult(50) then calls ensureStorageAndSetRingtone, which ends
                        // in startSetRingtone(pos, TYPE_RINGTONE).
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(1, positionIndex);
                        } else {
                            requestWriteSettingsPermission(1, positionIndex);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(2, positionIndex);
                        } else {
                            requestWriteSettingsPermission(2, positionIndex);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(3, positionIndex);
                        } else {
                            requestWriteSettingsPermission(3, positionIndex);
                        }
                    }
                    break;
                // Shares a plain-text line for the chosen row through the system chooser, and
                // toasts instead when there is no playlist or item.
                case 4: { // share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(positionIndex);
                            if (audioItem != null) {
                                String text = formatListeningTo(audioItem);
                                // An empty text falls back to the listening_to text with the app
                                // name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeHelper.getAppName(Audio308925.this, appNameIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(
                                        Audio308925.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(
                                    Audio308925.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(positionIndex);
                        if (audioItem != null) {
                            // showDialog(3) opens the progress dialog, and onPrepareDialog then
                            // starts the lookup for this item.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Live streams and tracks that are not cacheable are skipped. A bound cache is
                // called directly; otherwise an intent starts the cache service with AUTOPLAY
                // true.
                case 11: // download now
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(positionIndex);
                        // The same checks as the auto-download path in CacheSyncTask.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.streamInfo.isLive()) {
                            if (cacheService != null) {
                                // The third argument is true here and false for download later;
                                // this matches the AUTOPLAY extra sent when the cache is not
                                // bound.
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                // Uses the application context, so the request does not depend on
                                // this activity.
                                Intent intent = new Intent("com.dalvonix.gfriendnewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvonix.gfriendnewsongs.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.dalvonix.gfriendnewsongs.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12: // download later
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(positionIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.streamInfo.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.dalvonix.gfriendnewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvonix.gfriendnewsongs.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.dalvonix.gfriendnewsongs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache; otherwise nothing happens.
                case 13: // stop downloading
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(positionIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                // Both play entries simply start the row.
                case 14: // play
                    playTrackAt(positionIndex);
                    break;
                case 15: // play selected
                    playTrackAt(positionIndex);
                    break;
                // Acts only if the row is the player's current track of this list; other rows do
                // nothing.
                case 16: // pause selected
                    if (audioService != null && playlist != null) {
                        // The same test is used for stop and rewind below.
                        boolean selectedIsCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(positionIndex);
                        if (selectedIsCurrent) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // stop selected
                    if (audioService != null && playlist != null) {
                        boolean selectedIsCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(positionIndex);
                        if (selectedIsCurrent) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the current track the player seeks to 0 and the cached progress is reset.
                // For any other row only the cached progress is reset, which needs a bound cache.
                // The rows are redrawn only if something changed.
                case 18: // rewind selected
                    if (audioService != null && playlist != null) {
                        boolean selectedIsCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(positionIndex);
                        boolean haveEffect = false;
                        if (selectedIsCurrent) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(positionIndex), 0);
                            }
                            haveEffect = true;
                        } else if (cacheService != null) {
                            // A row that is not playing only has its stored resume point cleared.
                            cacheService.setProgress(playlist.getUri(positionIndex), 0);
                            haveEffect = true;
                        }
                        if (haveEffect) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly when bound, or through a DELETE intent to the
                // cache service otherwise.
                case 19: // delete downloaded file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(positionIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.dalvonix.gfriendnewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvonix.gfriendnewsongs.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            // Entries without a row position are handled by the base class.
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Handles the options menu. A false handled value lets the base class see the item too, which
     * is what happens for both shuffle items and for repeat items when no playlist exists. Refresh
     * saves the list position and then expands the playlist again. Share builds text from the
     * player's now-playing line, or else from the local current track.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Scrolls to the current track if the player holds this list and has one; otherwise a
            // toast says there is none.
            case R.id.goto_current_track: {
                // The row of the track that the player holds from this list is scrolled into view.
                if (isPlayingCurrentPlaylist() && audioService.hasTrack() && layoutManager != null) {
                    // The index comes from the player's list, which is this list because of the
                    // check above.
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // The mode is still set, and handled stays false so the base class also gets the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // The repeat items do nothing without a playlist and pass on to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // The scroll position is saved first, so the refreshed list can be scrolled back to
            // it.
            case R.id.refresh: {
                savePlaybackPrefs();
                expandPlaylist();
                break;
            }
            // The text comes from the player when it has a track, from the local current track
            // otherwise, and from the app name as a last resort.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        // A remote track's url is appended even when there is no title text.
                        if (audioItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.url;
                        }
                    }
                } else {
                    // Only a playlist with a current index, one other than -1, gives text here.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = formatListeningTo(audioItem);
                    }
                }
                // Example: nothing playing and no current item leaves text empty, so the app-name
                // line is shared.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeHelper.getAppName(Audio308925.this, appNameIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            default:
                handled = false;
                break;
        }
        // The base class is consulted only when this method did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Finishes a storage permission request made by ensureStorageAndSetRingtone. Codes 1 to 3 set
     * the matching sound for pendingIndex when the first result is a grant. Other codes go to the
     * base class. The pending fields are cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, and it is treated as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared even for codes handled by the base class.
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * Applies the colour sampled for the toolbar: the control bar background gets it, and contrast
     * becomes the accent for applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int contrast) {
        // A colour of -1 keeps the current background.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // A contrast of -1 makes applyColorTheme derive the accent from the toolbar theme instead.
        applyColorTheme(contrast);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground, then
     * clears the retaining flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPrefs();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For an expandable list: refreshes ads, then expands again if the manager's last state is
     * EXPANDED, or reloads with a one-day max age if it is SAVED. Other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refreshAds();
            // The manager's status from the last operation picks the way back.
            PlaylistStatus status = Audio308925_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves what onCreate restores, under the same keys: the track-info fields and flags, refresh
     * state, expandability and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Saved even when null, so a restore gets null back.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view and saved only while it is showing;
        // otherwise onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Both branches have empty bodies, so ringtone results cause no UI change here.
     */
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
     * Handles playlist-manager results. LOADED and EXPANDED install the manager's playlist with
     * the stored modes, keep the player's position through applyLoadedPlaylist, and redraw. LOADED
     * also saves the file and refreshes the controls. NOT_LOADED starts an expand. An expand error
     * hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvonix.gfriendnewsongs.Audio308925.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the player's list
                // with the previous local list; a player with no list also counts.
                boolean sameService = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    sameService = true;
                }
                // Modes come from preferences, so a loaded file cannot override the user's choice.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio308925_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyLoadedPlaylist gives the player the new list whenever a player is
                    // bound.
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // The loaded list is written back at once, with the modes applied.
                    savePlaylistToFile();
                    // Repeats the hand-over when the player had this list or none.
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.dalvonix.gfriendnewsongs.Audio308925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.dalvonix.gfriendnewsongs.Audio308925.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the load case, but without saving, since the expand request asked the
                // manager to save.
                boolean sameService = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    sameService = true;
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio308925_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The expand has finished, so the progress action goes away even when no playlist
                // came back.
                hideRefreshAction();
            } else if ("com.dalvonix.gfriendnewsongs.Audio308925.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status extra is ignored. An unknown name makes valueOf throw, and
                // ERROR_EXPANDING is the only status acted on.
                String valueName = intent.getStringExtra("com.dalvonix.gfriendnewsongs.PlaylistManager.extra.STATUS");
                if (valueName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(valueName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each receiver is non-null only between onStart and onStop, and onStop unregisters whichever
     * is set.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * A row tap plays that row.
     */
    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as a row no longer bound to data, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    // Keeps the current track and playback state when a freshly loaded playlist replaces the service's one.
    private void applyLoadedPlaylist(Playlist loaded) {
        // Callers have already assigned loaded to the playlist field, so playlist and loaded are
        // the same object here. With no player or no loaded list nothing happens.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the player's list matches the new one, no index mapping is needed and only
                // the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // The player holds another list, so it is left untouched and this method
                    // returns early.
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // The player's own index is trusted if it points at the item the player is
                    // actually on; otherwise that item is looked up in the new list, first as an
                    // item and then by url.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the player is on the item at its index 3, but the loaded list has
                    // it at 5. The lookup finds 5, which becomes the loaded list's current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list leaves its current index as it was.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state, so the rows keep showing playing or
                // paused.
                loaded.playbackState = audioService.getState();
            }
            // The player always ends up holding the new list, even when it held none before.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }
}
