/*
 * Runs each of the three per-screen playlist managers as an IntentService through Robolectric's
 * ServiceController, starting them with LOAD, EXPAND and CANCEL intents shaped like the screens'
 * ones. Results are read from the broadcasts recorded on the application, plus each manager's
 * static current-list getter. A MediaServer, started once for the class, serves the remote
 * playlists and files that expansion reaches. start() clears earlier broadcasts, so the list that
 * finish() returns holds only what the run under test sent. finish() must be called before reading
 * any result, because the managers handle intents on their worker looper, not the main one.
 */
package com.dalvonix.gfriendnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import mediaserver.MediaServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

/** The three playlist managers, started with the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Prefix for every extra the managers read; the STATUS extra on their broadcasts uses it too.
	 */
	private static final String EXTRA = "com.dalvonix.gfriendnewsongs.PlaylistManager.extra.";
	/**
	 * The max age passed to LOAD; a file saved just now is younger, and one backdated by two days
	 * is older.
	 */
	private static final long ONE_DAY = 86400000L;
	/**
	 * SCREENS and MANAGERS are parallel arrays: entry i of one pairs with entry i of the other.
	 */
	private static final String[] SCREENS = {"Audio308925", "Audio308965", "Audio308967"};
	private static final Class<?>[] MANAGERS = {Audio308925_PlaylistManager.class, Audio308965_PlaylistManager.class,
			Audio308967_PlaylistManager.class};
	private static MediaServer server;

	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws IOException {
		// One server for the whole class, serving the Audio308925 asset folder; stopServer shuts
		// it down after the last test.
		server = new MediaServer(8089, new File("src/main/assets/Audio308925")).start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void loadOfAFreshSavedListSendsLoadedAndGivesTheListBack() throws IOException {
		String[] screens = SCREENS;
		Class<?>[] managers = MANAGERS;
		for (int i = 0; i < screens.length; i++) {
			// Saves a list with current index 1 under the file name LOAD asks for, so a successful
			// load must hand back an equal list.
			Playlist saved = seed(screens[i]).withTracks(app, array(screens[i], "files"), array(screens[i], "titles"),
					array(screens[i], "descriptions"), array(screens[i], "types")).build();
			saved.setCurrentIndex(1);
			new Playlist.PlaylistLoader(saved).save(app, screens[i] + "_playlist.json");

			List<Intent> sent = finish(start(managers[i], load(screens[i], managers[i], ONE_DAY)));

			assertEquals(action(screens[i], "broadcast.PLAYLIST_LOADED"), sent.get(0).getAction());
			// The third manager names its getter getCurrent rather than getCurrentPlaylist.
			Playlist loaded = i == 0 ? Audio308925_PlaylistManager.getCurrentPlaylist()
					: i == 1 ? Audio308965_PlaylistManager.getCurrentPlaylist() : Audio308967_PlaylistManager.getCurrent();
			assertTrue(loaded.isSameAs(saved) && loaded.sameContents(saved) && loaded.matches(saved));
			// The loaded list's folder must be the screen's name.
			assertEquals(screens[i], loaded.folder);
		}
	}

	@Test
	public void aMissingOrStaleFileIsNotLoaded() throws IOException {
		String file = "Audio308925_playlist.json";
		// No file has been saved yet in this test, so LOAD reports NOT_FOUND.
		assertNotLoaded("NOT_FOUND", finish(start(Audio308925_PlaylistManager.class,
				load("Audio308925", Audio308925_PlaylistManager.class, ONE_DAY))));

		new Playlist.PlaylistLoader(seed("Audio308925").build()).save(app, file);
		// Backdating the file by two days puts it past the one-day max age, so LOAD reports STALE
		// instead of reading it.
		app.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - 2 * ONE_DAY);
		assertNotLoaded("STALE", finish(start(Audio308925_PlaylistManager.class,
				load("Audio308925", Audio308925_PlaylistManager.class, ONE_DAY))));
	}

	@Test
	public void aFileThatIsNotAListIsNotLoadedWithErrorLoading() throws IOException {
		for (int i = 0; i < SCREENS.length; i++) {
			// Text that is not a saved list makes every manager answer PLAYLIST_NOT_LOADED with
			// status ERROR_LOADING.
			try (OutputStream out = app.openFileOutput(SCREENS[i] + "_playlist.json", Context.MODE_PRIVATE)) {
				out.write("not a list".getBytes("UTF-8"));
			}
			List<Intent> sent = finish(start(MANAGERS[i], load(SCREENS[i], MANAGERS[i], ONE_DAY)));

			assertEquals(action(SCREENS[i], "broadcast.PLAYLIST_NOT_LOADED"), sent.get(0).getAction());
			assertEquals("ERROR_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void aCancelBeforeTheExpandIsHandledSendsOneCancelledError() {
		// Each manager gets a current list before EXPAND, so the only outcome being tested is the
		// cancel.
		Audio308925_PlaylistManager.setCurrentPlaylist(seed("Audio308925").build());
		Audio308965_PlaylistManager.setCurrentPlaylist(seed("Audio308965").build());
		Audio308967_PlaylistManager.setCurrent(seed("Audio308967").build());
		for (int i = 0; i < SCREENS.length; i++) {
			// CANCEL is started first with startId 1, and EXPAND is queued after it on the same
			// controller with startId 2; the cancel is therefore in effect when EXPAND is handled,
			// and exactly one broadcast, ERROR with CANCELLED_EXPANDING, comes out.
			ServiceController<? extends IntentService> manager = start(MANAGERS[i],
					new Intent(action(SCREENS[i], "action.CANCEL"), null, app, MANAGERS[i]));
			manager.withIntent(expand(SCREENS[i], MANAGERS[i])).startCommand(0, 2);

			List<Intent> sent = finish(manager);

			assertEquals(1, sent.size());
			assertEquals(action(SCREENS[i], "broadcast.ERROR"), sent.get(0).getAction());
			assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void expandPutsTheRemotePlaylistsTracksInItsPlaceAndSavesWhatLoadReturns() {
		Audio308965_PlaylistManager.setCurrentPlaylist(seed("Audio308965").build());

		// SAVE_AFTER_EXPANDING is true, so PLAYLIST_EXPANDED is followed by PLAYLIST_SAVED.
		List<Intent> sent = finish(start(Audio308965_PlaylistManager.class,
				expand("Audio308965", Audio308965_PlaylistManager.class)));

		assertEquals(action("Audio308965", "broadcast.PLAYLIST_EXPANDED"), sent.get(0).getAction());
		assertEquals(action("Audio308965", "broadcast.PLAYLIST_SAVED"), sent.get(1).getAction());
		Playlist expanded = Audio308965_PlaylistManager.getCurrentPlaylist();
		// The two bundled tones, then the stand-in's two files in place of its playlist.
		assertEquals(4, expanded.size());
		assertEquals("tone_a4.ogg", expanded.getUri(1));
		assertEquals("http://media.example.org:8089/files/tone_e4.ogg", expanded.getUri(3));
		// The file reached through the remote playlist is remote and therefore cacheable.
		assertTrue(expanded.getItem(3).isCacheable());

		// A LOAD of the file the expansion saved must give a new object with the same rows and
		// contents.
		sent = finish(start(Audio308965_PlaylistManager.class,
				load("Audio308965", Audio308965_PlaylistManager.class, ONE_DAY)));
		assertEquals(action("Audio308965", "broadcast.PLAYLIST_LOADED"), sent.get(0).getAction());
		Playlist loaded = Audio308965_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded != expanded && loaded.isSameAs(expanded) && loaded.sameContents(expanded));
		assertEquals("Audio308965", loaded.folder);
	}

	@Test
	public void expansionSkipsARemotePlaylistItCannotReach() {
		// Building with a TYPE_PLAYLIST entry whose host can't be reached drops that entry,
		// leaving only the asset row.
		Playlist list = seed("Audio308965").withEntries(
				new String[] {"tone_g4.ogg", "http://offline.example.org:8089/playlist.m3u"},
				new String[] {"Tone G4", "Offline"}, new String[] {"", ""},
				new String[] {AudioItem.TYPE_ASSET, Playlist.TYPE_PLAYLIST}).build();

		assertEquals(1, list.size());
		assertEquals("tone_g4.ogg", list.getUri(0));
	}

	@Test
	public void cancelEndsAnExpansionInCancelledExpanding() throws Exception {
		Audio308925_PlaylistManager.setCurrentPlaylist(seed("Audio308925").build());
		// 308965's type words make 308925's live stream a remote playlist: a list that never ends,
		// so the expansion is still reading it when CANCEL comes.
		Intent expand = expand("Audio308925", Audio308925_PlaylistManager.class).putExtra(EXTRA + "TRACK_TYPES_RES_ID",
				R.array.Audio308965_track_types);
		ServiceController<? extends IntentService> manager = start(Audio308925_PlaylistManager.class, expand);
		// Polls the stats page every 20 ms, up to 500 times (about 10 s), until a listener
		// appears, which shows the expansion has opened the stream; only then is CANCEL sent.
		for (int i = 0; i < 500 && streamListeners() == 0; i++) {
			Thread.sleep(20);
		}
		manager.withIntent(new Intent(action("Audio308925", "action.CANCEL"), null, app,
				Audio308925_PlaylistManager.class)).startCommand(0, 2);

		List<Intent> sent = finish(manager);

		Intent last = sent.get(sent.size() - 1);
		assertEquals(action("Audio308925", "broadcast.ERROR"), last.getAction());
		assertEquals("CANCELLED_EXPANDING", last.getStringExtra(EXTRA + "STATUS"));
		// The manager's stored status also ends as CANCELLED_EXPANDING, not just the last
		// broadcast.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio308925_PlaylistManager.getStatus(app));
	}

	/** A seed list as the screens build it before EXPAND. */
	private Playlist.PlaylistBuilder seed(String screen) {
		// substring(5) drops the first five characters, "Audio", so "Audio308965" yields a name
		// ending in "_308965".
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.name = screen + "/playlist_791898_679314_" + screen.substring(5);
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		return builder;
	}

	private int array(String screen, String kind) {
		// Looks up an array id by name, such as "Audio308965_track_types"; getIdentifier gives 0
		// when no such array exists.
		return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
	}

	private static String action(String screen, String name) {
		return "com.dalvonix.gfriendnewsongs." + screen + ".PlaylistManager." + name;
	}

	private Intent load(String screen, Class<?> manager, long maxAge) {
		// The file name and max age are the two extras LOAD reads.
		return new Intent(action(screen, "action.LOAD"), null, app, manager)
				.putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private Intent expand(String screen, Class<?> manager) {
		// The four resource ids describe the seed rows to expand; the result is saved under the
		// same file name that LOAD uses.
		return new Intent(action(screen, "action.EXPAND"), null, app, manager)
				.putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types"))
				.putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends IntentService> start(Class<?> manager, Intent intent) {
		// Broadcasts are cleared before each start, so index 0 of the returned list is the first
		// broadcast of this run.
		shadowOf(app).clearBroadcastIntents();
		// The unchecked cast holds because callers pass only classes from MANAGERS; create runs
		// onCreate, and startCommand(0, 1) delivers the intent.
		return Robolectric.buildService((Class<? extends IntentService>) manager, intent).create().startCommand(0, 1);
	}

	/** Waits until the manager's worker has handled its intents, then stops it; gives the broadcasts sent. */
	private List<Intent> finish(ServiceController<? extends IntentService> manager) {
		// Idles every looper except the main one, which includes the IntentService worker, so all
		// queued intents are handled before destroy.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) {
				shadowOf(looper).idle();
			}
		}
		manager.destroy();
		return shadowOf(app).getBroadcastIntents();
	}

	private static void assertNotLoaded(String status, List<Intent> sent) {
		assertEquals(action("Audio308925", "broadcast.PLAYLIST_NOT_LOADED"), sent.get(0).getAction());
		assertEquals(status, sent.get(0).getStringExtra(EXTRA + "STATUS"));
	}

	/** Current listeners of the stand-in's live stream, from its stats page. */
	private static int streamListeners() throws IOException {
		try (InputStream in = new URL("http://stream.example.org:8089/7.html").openStream()) {
			String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			// Strips the HTML tags and parses the number before the first comma as the listener
			// count.
			return Integer.parseInt(page.replaceAll("<[^>]*>", "").split(",")[0]);
		}
	}
}
