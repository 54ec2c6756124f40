/*
 * Drives the Audio308925 screen under Robolectric against a local MediaServer that publishes the
 * screen's asset folder, checking row titles, the playback controls, the pause blink, stop, and
 * the live stream's track-info dialog both when the stats arrive and when the server is down.
 * Before each test builds the activity, it creates the player and cache services and registers
 * their binders with the shadow application, so the screen's binds connect to these instances.
 * Robolectric only records startService calls, so runPlayer hands the screen's command to the
 * player and idles the main looper so the player's updates reach the screen.
 */
package com.dalvonix.gfriendnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import mediaserver.MediaServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/** Audio308925 (bundled tones and a live stream) as Robolectric builds it, with the player and the cache bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio308925Test {
	/**
	 * Restarting after the failure test reuses this same folder, so later tests see the same
	 * files.
	 */
	private static final File SERVED = new File("src/main/assets/Audio308925");
	/**
	 * One server for the whole class; failedStatsFetchEndsInTheDialogWithoutStats stops it and
	 * must start a new one.
	 */
	private static MediaServer server;

	private final Application app = RuntimeEnvironment.getApplication();
	// The binders hold their services weakly.
	private AudioService player;
	private AudioCacheService cache;
	private Audio308925 screen;

	@BeforeClass
	public static void startServer() throws IOException {
		// start() returns the server, which is why it can be chained here; the port matches the
		// one in the test's stream URL.
		server = new MediaServer(8089, SERVED).start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void startScreen() throws IOException {
		// The host's part: what the bundled tone holds, known by its place in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		AssetFileDescriptor tone = app.getAssets().openFd("Audio308925/tone_e4.ogg");
		// A 2000 ms duration is what the controls show as "0:02"; the zero preparation delay lets
		// the shadow player prepare at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(),
				tone.getLength()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Closing is harmless once registered, because the key is the transformed string, not the
		// descriptor.
		tone.close();
		// The system's part of binding: the screen binds the player, and the cache service by its START intent.
		player = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Once this is registered, the screen's bind to the player by component receives this
		// instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				player.onBind(new Intent()));
		// The cache binder is registered for the START intent only, so a bind with a different
		// action would not get it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.dalvonix.gfriendnewsongs.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
		// setup() runs the whole create-to-resume sequence, which is where the screen binds both
		// services.
		screen = Robolectric.buildActivity(Audio308925.class).setup().get();
	}

	/** The system's part of startService: hands the screen's last command of this action to the player. */
	private Intent runPlayer(String action) {
		// Drains every recorded start and keeps the last one with this action; earlier and other
		// commands are dropped. With no match the command stays null and the assertion below
		// throws a NullPointerException.
		Intent command = null;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			if (action.equals(intent.getAction()))
				command = intent;
		assertEquals(AudioService.class.getName(), command.getComponent().getClassName());
		// Delivered with flags 0 and start id 1, as the system would for a fresh start.
		player.onStartCommand(command, 0, 1);
		// Runs what the player posted to the main thread, so the screen has its updates before the
		// caller asserts.
		ShadowLooper.idleMainLooper();
		return command;
	}

	private View row(int position) {
		// Only rows the layout has bound have a holder; an off-screen position gives null.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void play(int position) {
		row(position).performClick();
		// A row click only records a start command; the player plays nothing until runPlayer
		// delivers it.
		Intent command = runPlayer(player.getPlayAction());
		// The command must carry the clicked row's adapter position as the track index, here 1 for
		// the second tone.
		assertEquals(position, command.getIntExtra("com.dalvonix.gfriendnewsongs.extra.TRACK_INDEX", -1));
	}

	/** Long-presses the row and picks its context menu's first entry, "Track info"; returns the progress dialog. */
	private Dialog trackInfo(int position) {
		row(position).performLongClick();
		// Entry 0 is "Track info"; choosing it replaces the menu with the progress dialog looked
		// up below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		return shadowOf(screen).getDialogById(3);
	}

	/** Runs the main looper while the stats are fetched, until the info dialog shows. */
	private Dialog awaitInfo() throws InterruptedException {
		// A 20 s deadline; each pass idles the main looper and sleeps 10 ms so the fetch running
		// off the main thread can progress. On timeout the result is null.
		long end = System.currentTimeMillis() + 20000;
		while (shadowOf(screen).getDialogById(2) == null && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		return shadowOf(screen).getDialogById(2);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void showsItsListsTitles() {
		assertEquals("Tone C4", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Tone E4", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Tone Radio", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void tappingARowPlaysItAndTheBroadcastsFillTheControls() {
		play(1);
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals("Tone E4", text(R.id.track_title));
		// No looper time has passed since play, so the position is still zero.
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:02", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void pauseSwapsTheButtonsAndBlinksTheTime() {
		play(1);
		screen.findViewById(R.id.pause).performClick();
		runPlayer(player.getPauseAction());
		assertEquals(AudioService.PlaybackState.Paused, player.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		// Advancing the paused main looper's clock by half a second runs the blink step queued at
		// pause, which hides the current time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsStats() throws Exception {
		// Holding a listener connection open during the fetch is what makes the expected counts 1
		// listener, 1 unique and peak 1; reading one byte makes sure the stream has actually
		// started.
		HttpURLConnection listener = (HttpURLConnection) new URL("http://stream.example.org:8089/stream").openConnection();
		InputStream in = listener.getInputStream();
		in.read();
		Dialog progress = trackInfo(2);
		assertTrue(progress.isShowing());
		Dialog info = awaitInfo();
		// Disconnecting only after the info dialog shows keeps the listener counted for the whole
		// fetch.
		listener.disconnect();

		// The progress dialog is gone once the info dialog shows.
		assertNull(shadowOf(screen).getDialogById(3));
		// The title is the row's title, whitespace, then the current song; either tone is accepted
		// because which one plays at fetch time is not fixed.
		assertTrue(text(info, R.id.title_text).matches("Tone Radio\\s+tone_[ce]4\\.ogg"));
		// The stats lines are joined with the platform's line separator, so the expected text is
		// built the same way.
		String nl = System.getProperty("line.separator");
		assertEquals("Stream online" + nl + "Listeners: 1 (1 unique)" + nl + "Peak listeners: 1" + nl
				+ "Max listeners: 32" + nl + "Bitrate: 128 kbit/s", text(info, R.id.shoutcast_text));
		assertEquals("A live stream of tones", text(info, R.id.description_text));
	}

	@Test
	public void failedStatsFetchEndsInTheDialogWithoutStats() throws Exception {
		// With the server down the stats fetch fails; the finally block starts a new server on the
		// same port and folder so later tests and the class teardown have one.
		server.stop();
		try {
			trackInfo(2);
			Dialog info = awaitInfo();
			assertNull(shadowOf(screen).getDialogById(3));
			// Without stats no song title is appended to the row's title.
			assertEquals("Tone Radio", text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		} finally {
			server = new MediaServer(8089, SERVED).start();
		}
	}

	@Test
	public void stopFromTheMenuStopsThePlayerAndResetsTheControls() {
		play(1);
		shadowOf(screen).clickMenuItem(R.id.stop);
		runPlayer(player.getStopAction());
		assertEquals(AudioService.PlaybackState.Stopped, player.getState());
		// After stop the title falls back to "No track" and the position to zero.
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}
}
