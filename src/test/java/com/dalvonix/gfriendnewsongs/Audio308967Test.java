/*
 * Checks three jobs of the Audio308967 screen: the shuffle and repeat indicators with the
 * preferences they write, the info dialog of a bundled track whose tags are given to the shadow
 * metadata retriever, and choosing a track as notification sound, which goes through the
 * write-settings screen and the storage permission before SetRingtoneService is started. Before
 * each test StartScreen.bind prepares the player and cache services under their START actions and
 * the activity is built. pick drives a row's context menu by the entry's title rather than its
 * position.
 */
package com.dalvonix.gfriendnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Audio308967's jobs: the shuffle and repeat indicators, a bundled track's info, notification sound. */
@RunWith(RobolectricTestRunner.class)
public class Audio308967Test {

	// The services the screen binds; their binders hold them weakly, so the test keeps them.
	private AudioService player;
	/**
	 * Held only so the weakly referenced service stays alive; no test reads it.
	 */
	private AudioCacheService cache;
	private Audio308967 screen;

	@Before
	public void startScreen() {
		// Each service is bound under its own START action, the intents the screen's binds use.
		player = StartScreen.bind(AudioService.class, "com.dalvonix.gfriendnewsongs.audio.action.START");
		cache = StartScreen.bind(AudioCacheService.class, "com.dalvonix.gfriendnewsongs.AudioCache.action.START");
		screen = Robolectric.buildActivity(Audio308967.class).setup().get();
		// Runs work the screen queued on the main thread during setup before any test acts.
		ShadowLooper.idleMainLooper();
	}

	/** Long-presses the row and picks the context-menu entry with that title. */
	private void pick(int row, int title) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		// The context menu shows as a dialog whose list items are the menu's MenuItems.
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Every entry with a matching title is clicked; with no match nothing is clicked and the
		// test fails later.
		for (int i = 0; i < entries.getCount(); i++)
			if (screen.getString(title).equals(((MenuItem) entries.getItemAtPosition(i)).getTitle().toString()))
				entries.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void shuffleAndRepeatIndicatorsChangeModeIndicatorAndPreference() {
		ImageButton play = (ImageButton) screen.findViewById(R.id.play);
		ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		SharedPreferences stored = screen.getSharedPreferences("com.dalvonix.gfriendnewsongs.AudioActivity", 0);
		// Before the first click shuffle is off, shown by a tint that differs from the play
		// button's.
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

		// One click turns shuffle on in the player, tints the indicator like play, and stores the
		// mode's name under PLAYLIST_MODE.
		shuffle.performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		assertEquals("SHUFFLE", stored.getString("PLAYLIST_MODE", null));

		// The first click sets ONE_TRACK with the repeat-one icon; three clicks in all bring the
		// mode back to OFF with the off tint and stored value.
		repeat.performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(play.getColorFilter(), repeat.getColorFilter());
		assertEquals("ONE_TRACK", stored.getString("REPEAT_MODE", null));
		repeat.performClick();
		repeat.performClick();
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
		assertNotEquals(play.getColorFilter(), repeat.getColorFilter());
		assertEquals("OFF", stored.getString("REPEAT_MODE", null));
	}

	@Test
	public void trackInfoOfBundledTrackShowsItsTags() throws Exception {
		// The host's part: what the bundled file holds, known by its place in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		// The offset from this descriptor is what the transform above turns into the source's key.
		AssetFileDescriptor asset = screen.getAssets().openFd("Audio308967/tone_b4.ogg");
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		// The tags are keyed by this source, so the screen's retriever finds them only if it opens
		// the same asset.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
		asset.close();

		// A paused executor collects the AsyncTask's background work; runAll runs it on the test
		// thread, and idling the main looper then delivers its result to the screen.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		pick(0, R.string.audio_context_menu_track_info);
		background.runAll();
		ShadowLooper.idleMainLooper();

		// The info dialog is a support-library AlertDialog, unlike the framework one the context
		// menu uses.
		android.support.v7.app.AlertDialog info = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Tone B4", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Tone Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Sines", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
		assertEquals("2015", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
	}

	private Intent ringtoneServiceStart() {
		// Returns the last start of SetRingtoneService, or null if there was none; starts without
		// a component are skipped.
		Intent found = null;
		for (Intent started : shadowOf(screen.getApplication()).getAllStartedServices())
			if (started.getComponent() != null
					&& SetRingtoneService.class.getName().equals(started.getComponent().getClassName()))
				found = started;
		return found;
	}

	@Test
	public void notificationSoundStartsSetRingtoneServiceOnceGranted() {
		// Storage reports as mounted for the notification-sound path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With the write-settings op denied, the screen first sends the user to the system's
		// write-settings screen, which the test checks below.
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
				AppOpsManager.MODE_ERRORED);

		pick(0, R.string.audio_context_menu_notification_sound);
		// The confirm dialog leads to the system's write-settings screen.
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Consumes that launch; its intent is reused below to return the result.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		// The op is granted before the result arrives, as if the user allowed it on that screen.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

		// Then the storage permission is asked for.
		String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
		// No service is started while the storage permission is still pending.
		assertNull(ringtoneServiceStart());
		shadowOf(screen.getApplication()).grantPermissions(asked);
		// The result uses the request code of that same permission request, as the system would.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
				new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});

		Intent start = ringtoneServiceStart();
		AudioItem item = start.getParcelableExtra("com.dalvonix.gfriendnewsongs.SetRingtoneService.AUDIO_ITEM");
		// The item's url is the bundled file name, and the folder extra names the screen's asset
		// folder.
		assertEquals("tone_b4.ogg", item.url);
		assertEquals("Audio308967", start.getStringExtra("com.dalvonix.gfriendnewsongs.SetRingtoneService.AUDIO_FOLDER"));
		// A missing type extra would read as 0, so the test fails unless the notification type was
		// sent.
		assertEquals(RingtoneManager.TYPE_NOTIFICATION,
				start.getIntExtra("com.dalvonix.gfriendnewsongs.SetRingtoneService.RINGTONE_TYPE", 0));
	}
}
