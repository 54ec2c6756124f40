/*
 * Tests the Audio308965 screen, whose list comes from a playlist file each test saves before
 * building the activity, so every test starts from its own entries. screen() writes that file,
 * creates the player and cache services and registers their binders, builds the activity, and then
 * runs the playlist manager service for the starts the screen recorded. Because Robolectric only
 * records startService calls, runManager and runPlayer do the system's part: the first runs the
 * manager to completion on its own loopers, the second hands one command to the player. The tests
 * cover refresh expanding a remote playlist, share texts, next and previous without playback,
 * scrolling to the playing row, and info for an asset that cannot be opened.
 */
package com.dalvonix.gfriendnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import mediaserver.MediaServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

/** Audio308965, the expandable screen, as Robolectric builds it, with the player and the cache bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio308965Test {
	/**
	 * Shared by the class; it publishes Audio308925's asset folder, whose tone_c4 and tone_e4
	 * files are what the refresh test expects the remote playlist to expand into.
	 */
	private static MediaServer server;

	private final Application app = RuntimeEnvironment.getApplication();
	// The binders hold their services weakly.
	private AudioService player;
	private AudioCacheService cache;

	@BeforeClass
	public static void startServer() throws IOException {
		server = new MediaServer(8089, new File("src/main/assets/Audio308925")).start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The screen with its services bound, after its manager loaded the list saved from these entries. */
	private Audio308965 screen(String[] files, String[] titles, String[] descriptions, String[] types) throws IOException {
		// The name goes in through the builder's public field before build().
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.name = "Audio308965/playlist_791898_679314_308965";
		// withEntries takes four parallel arrays, so entry i is files[i], titles[i],
		// descriptions[i] and types[i]; the file name saved here is the one the screen's manager
		// loads, so two entries give two rows.
		new Playlist.PlaylistLoader(builder.withEntries(files, titles, descriptions, types).build())
				.save(app, "Audio308965_playlist.json");
		// The services are created fresh for each screen, and their binders are registered before
		// the activity is built so the screen's binds receive these instances.
		player = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				player.onBind(new Intent()));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.dalvonix.gfriendnewsongs.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
		Audio308965 screen = Robolectric.buildActivity(Audio308965.class).setup().get();
		// The screen only asks the manager to load; running it here means the returned screen
		// already shows the saved rows.
		runManager();
		return screen;
	}

	/** The system's part of startService: runs the playlist manager on each intent the screen sent it. */
	private void runManager() {
		// Drains every recorded start; any intent that is not for the manager is discarded, so a
		// player command sent before this point is lost to runPlayer.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (!Audio308965_PlaylistManager.class.getName().equals(intent.getComponent().getClassName()))
				continue;
			ServiceController<Audio308965_PlaylistManager> manager =
					Robolectric.buildService(Audio308965_PlaylistManager.class, intent).create().startCommand(0, 1);
			// The manager's work runs on loopers other than the main one; idling each runs that
			// work before the service is destroyed.
			for (Looper looper : ShadowLooper.getAllLoopers())
				if (looper != Looper.getMainLooper())
					shadowOf(looper).idle();
			manager.destroy();
			// Delivers the manager's results queued on the main looper to the screen.
			ShadowLooper.idleMainLooper();
		}
	}

	/** The system's part of startService: hands the screen's next command, of this action, to the player. */
	private void runPlayer(String action) {
		// Takes exactly the next recorded start, with no draining: it fails if the screen started
		// something else first, and throws a NullPointerException if nothing was started.
		Intent command = shadowOf(app).getNextStartedService();
		assertEquals(action, command.getAction());
		player.onStartCommand(command, 0, 1);
		ShadowLooper.idleMainLooper();
	}

	private static TrackListAdapter rows(Audio308965 screen) {
		return (TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	private static MenuItem contextItem(int group, int position) {
		// The row position becomes the item id and the group id is set separately, so one helper
		// builds any context entry for any row.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}

	private String sharedText(Audio308965 screen) {
		// Each call consumes one started activity, so two shares in a row read two separate SEND
		// intents.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void refreshExpandsTheRemotePlaylistIntoItsTracksAndHidesTheSpinner() throws IOException {
		// Two bundled assets, typed "asset", with empty descriptions.
		Audio308965 screen = screen(new String[] {"tone_g4.ogg", "tone_a4.ogg"}, new String[] {"Tone G4", "Tone A4"},
				new String[] {"", ""}, new String[] {"asset", "asset"});
		assertEquals(2, rows(screen).getItemCount());
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

		// An expanded action view on the refresh item is the spinner, shown while the refresh
		// runs.
		screen.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		// The refresh is done by the manager, which only runs when this is called.
		runManager();

		// The resources' two tones, then the stand-in's two files in place of its playlist.
		assertEquals(4, rows(screen).getItemCount());
		// A track from the expanded playlist takes its file name as its title.
		assertEquals("tone_c4.ogg", rows(screen).getItem(2).title);
		assertEquals("http://media.example.org:8089/files/tone_e4.ogg", rows(screen).getItem(3).url);
		// The spinner collapses once the manager's results reach the screen.
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void shareSendsTheAppNameFromTheMenuAndARowsTitleAndUrlFromItsMenu() throws IOException {
		// The second entry is typed "file" with a full URL, unlike the bundled first one.
		Audio308965 screen = screen(new String[] {"tone_g4.ogg", "http://media.example.org:8089/files/tone_c4.ogg"},
				new String[] {"Tone G4", "Remote C4"}, new String[] {"", ""}, new String[] {"asset", "file"});

		// Nothing plays and no row is current: the text names the app.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to GFriend New Songs", sharedText(screen));
		screen.onContextItemSelected(contextItem(4, 1));
		// A row's share text is "Listening to", its title and its URL, separated by spaces.
		assertEquals("Listening to Remote C4 http://media.example.org:8089/files/tone_c4.ogg", sharedText(screen));
	}

	@Test
	public void nextAndPreviousMoveTheSelectionWhenNothingPlays() throws IOException {
		Audio308965 screen = screen(new String[] {"tone_g4.ogg", "tone_a4.ogg"}, new String[] {"Tone G4", "Tone A4"},
				new String[] {"", ""}, new String[] {"asset", "asset"});
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);

		// The stopped player holds the screen's own list and takes its commands.
		screen.findViewById(R.id.next).performClick();
		runPlayer(player.getSkipAction());
		screen.findViewById(R.id.next).performClick();
		runPlayer(player.getSkipAction());
		assertTrue(recycler.findViewHolderForAdapterPosition(1).itemView.isActivated());
		screen.findViewById(R.id.prev).performClick();
		runPlayer(player.getRewindAction());
		assertTrue(recycler.findViewHolderForAdapterPosition(0).itemView.isActivated());
		assertFalse(recycler.findViewHolderForAdapterPosition(1).itemView.isActivated());
		// Only the selection moved; no track was loaded, so the player stays stopped.
		assertFalse(player.hasTrack());
		assertEquals(AudioService.PlaybackState.Stopped, player.getState());
	}

	@Test
	public void goToCurrentTrackScrollsToThePlayingRowOrSaysThereIsNone() throws IOException {
		String url = "http://media.example.org:8089/files/tone_c4.ogg";
		// Registering media info for the URL lets the shadow player prepare it, with a 2000 ms
		// duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Forty rows sharing one URL, so the last row starts off-screen.
		String[] files = new String[40], titles = new String[40], descriptions = new String[40], types = new String[40];
		for (int i = 0; i < 40; i++) {
			files[i] = url;
			titles[i] = "Remote " + i;
			descriptions[i] = "";
			types[i] = "file";
		}
		Audio308965 screen = screen(files, titles, descriptions, types);
		LinearLayoutManager rows = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
		MenuItem goToCurrent = new RoboMenuItem(R.id.goto_current_track);

		screen.onOptionsItemSelected(goToCurrent);
		// Nothing plays yet, so the first selection only shows this toast.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		// The play command goes straight to the player, bypassing the screen; index 39 makes the
		// last row current.
		Intent play = new Intent(player.getPlayAction(), null, app, AudioService.class);
		play.putExtra("com.dalvonix.gfriendnewsongs.extra.TRACK_INDEX", 39);
		player.onStartCommand(play, 0, 1);
		ShadowLooper.idleMainLooper();
		assertTrue(rows.findLastVisibleItemPosition() < 39);
		screen.onOptionsItemSelected(goToCurrent);
		ShadowLooper.idleMainLooper();
		// After go-to-current the playing row is scrolled to the bottom of the visible range.
		assertEquals(39, rows.findLastVisibleItemPosition());
		// Only the first selection's toast was shown, since the second found a current track.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedShowsItsTitleAndDescription() throws IOException {
		Audio308965 screen = screen(new String[] {"missing.ogg"}, new String[] {"Lost Tone"},
				new String[] {"Not bundled"}, new String[] {"asset"});

		screen.onContextItemSelected(contextItem(6, 0));
		// Runs the screen's reply queued on the main looper, which swaps the progress dialog for
		// the info dialog.
		ShadowLooper.idleMainLooper();

		// Robolectric's removeDialog forgets a dialog without dismissing it.
		assertNull(shadowOf(screen).getDialogById(3));
		// The info dialog stays showing though its title comes only from the playlist entry.
		Dialog info = shadowOf(screen).getDialogById(2);
		assertTrue(info.isShowing());
		assertEquals("Lost Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Not bundled", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
		// An asset that cannot be opened gives no tags, so the artist line is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}
}
