/*
 * Drives AudioService and SoundboardService under Robolectric by handing each a Playlist and then
 * calling onStartCommand directly with action intents. After each call the main looper is drained,
 * so the shadow media player's prepare, completion and error callbacks run before the test checks
 * anything. Results are read two ways: from the service's own getters, and from the broadcasts
 * recorded on the application, which states() and lastText() filter by action. Every source a
 * service may prepare needs a MediaInfo registered with ShadowMediaPlayer first. registerSources
 * does this for the shared URLs, and tests with other sources add their own before starting the
 * service.
 */
package com.dalvonix.gfriendnewsongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Three remote files, each given a 3000 ms length by registerSources; list() pairs them with
	 * TITLES by index, so index 1 plays "Two".
	 */
	private static final String[] URLS = {
			"http://media.example.org:8089/files/one.mp3",
			"http://media.example.org:8089/files/two.mp3",
			"http://media.example.org:8089/files/three.mp3"};
	private static final String[] TITLES = {"One", "Two", "Three"};

	/**
	 * The application whose recorded broadcasts states(), lastText() and the error test read back.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs before every test because the shadow player takes each source's duration and
	 * preparation delay from this table; MediaInfo(3000, 0) means a 3000 ms track that prepares
	 * with no delay.
	 */
	@Before
	public void registerSources() {
		// The host's part: what each remote file holds.
		for (String url : URLS)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/**
	 * Every row gets an empty description and type "file"; repeatMode is set on the builder before
	 * build so the list starts in that mode.
	 */
	private static Playlist list(Playlist.RepeatMode repeatMode) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test", "Audio308925/playlist_test")
				.withEntries(URLS, TITLES, new String[]{"", "", ""}, new String[]{"file", "file", "file"});
		builder.repeatMode = repeatMode;
		return builder.build();
	}

	/**
	 * setupService runs onCreate; setPlaylist must come before any send, since the play action
	 * picks its track by index in this list.
	 */
	private static <T extends AudioService> T start(Class<T> type, Playlist playlist) {
		T service = Robolectric.setupService(type);
		service.setPlaylist(playlist);
		return service;
	}

	/**
	 * Sends the index as the TRACK_INDEX extra; idling the main looper afterwards runs the posted
	 * prepare and start callbacks, so the state has settled when send returns.
	 */
	private static void send(AudioService service, String action, int index) {
		Intent intent = new Intent(action, null, service, service.getClass());
		intent.putExtra("com.dalvonix.gfriendnewsongs.extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Overload for pause, stop and skip, which carry no track index.
	 */
	private static void send(AudioService service, String action) {
		service.onStartCommand(new Intent(action, null, service, service.getClass()), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Collects every STATE extra in broadcast order, so a test can compare the whole history, such
	 * as five entries after play, pause, play and stop.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if ("com.dalvonix.gfriendnewsongs.broadcast.STATE_CHANGED".equals(intent.getAction()))
				states.add(intent.getStringExtra("com.dalvonix.gfriendnewsongs.extra.STATE"));
		return states;
	}

	/**
	 * Keeps overwriting, so the result is the latest NOW_PLAYING_TEXT sent, or null if none was
	 * sent.
	 */
	private String lastText() {
		String text = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if ("com.dalvonix.gfriendnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intent.getAction()))
				text = intent.getStringExtra("com.dalvonix.gfriendnewsongs.extra.NOW_PLAYING_TEXT");
		return text;
	}

	@Test
	public void playPauseResumeAndStop() {
		AudioService service = start(AudioService.class, list(Playlist.RepeatMode.OFF));
		send(service, service.getPlayAction(), 1);
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals("Two", lastText());
		assertEquals("Two", service.getNowPlayingText());
		assertEquals(3000, service.getDuration());

		send(service, service.getPauseAction());
		// Playing index 1 again after a pause adds only "Playing" and no second "Preparing", so
		// resuming does not prepare the track again.
		send(service, service.getPlayAction(), 1);
		send(service, service.getStopAction());
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
		// Stopping clears the now-playing text to an empty string.
		assertEquals("", lastText());
	}

	@Test
	public void playsTheScreensBundledAssetAndLiveStream() throws Exception {
		// The asset opened from the list's folder is known by its place in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		AssetFileDescriptor asset = app.getAssets().openFd("Audio308925/tone_e4.ogg");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		asset.close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://stream.example.org:8089/stream"), new ShadowMediaPlayer.MediaInfo(600000, 0));
		// Index 1 is a bundled asset opened from the list's folder and registered above at 2000
		// ms; index 2 is the live stream registered at 600000 ms.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.name = "Audio308925/playlist_791898_679314_308925";
		AudioService service = start(AudioService.class, builder.withTracks(app, R.array.Audio308925_track_files,
				R.array.Audio308925_track_titles, R.array.Audio308925_track_descriptions, R.array.Audio308925_track_types).build());

		send(service, service.getPlayAction(), 1);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(2000, service.getDuration());
		assertEquals(false, service.isStreaming());

		send(service, service.getPlayAction(), 2);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(true, service.isStreaming());
		// On a live stream the service reports a duration of -1 rather than the registered length,
		// and the test expects seekTo(1000) to leave the position at 0.
		assertEquals(-1, service.getDuration());
		service.seekTo(1000);
		assertEquals(0, service.getCurrentPosition());
	}

	@Test
	public void skipPastTheEndWrapsUnderAllAndStopsUnderOff() {
		// Under ALL_TRACKS, a skip from the last index (2) wraps to index 0, and the new track
		// goes through a fresh "Preparing" then "Playing".
		AudioService service = start(AudioService.class, list(Playlist.RepeatMode.ALL_TRACKS));
		send(service, service.getPlayAction(), 2);
		send(service, service.getSkipAction());
		assertEquals("One", service.getNowPlayingText());
		assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());

		// Under OFF, the same skip from index 2 ends playback, so the service ends up "Stopped"
		// and holds no track.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service, service.getPlayAction(), 2);
		send(service, service.getSkipAction());
		assertEquals("Stopped", states().get(states().size() - 1));
		assertEquals(false, service.hasTrack());
	}

	@Test
	public void completionRepeatsTheTrackUnderOneTrack() {
		AudioService service = start(AudioService.class, list(Playlist.RepeatMode.ONE_TRACK));
		send(service, service.getPlayAction(), 1);
		// 3500 ms of idle time outlasts the 3000 ms track, so its completion fires; ONE_TRACK then
		// prepares index 1 again instead of moving on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());
		assertEquals("Two", service.getNowPlayingText());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void playerErrorStopsAndSendsItsMessage() {
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(3000, 0);
		// The shadow raises an error with what 1 and extra -1004 500 ms into playback, which falls
		// inside the 1000 ms idled below.
		broken.scheduleErrorAtOffset(500, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.example.org:8089/files/broken.mp3"), broken);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test", "Audio308925/playlist_test")
				.withEntries(new String[]{"http://media.example.org:8089/files/broken.mp3"}, new String[]{"Broken"},
						new String[]{""}, new String[]{"file"});
		AudioService service = start(AudioService.class, builder.build());
		send(service, service.getPlayAction(), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		String message = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if ("com.dalvonix.gfriendnewsongs.broadcast.ERROR".equals(intent.getAction()))
				message = intent.getStringExtra("com.dalvonix.gfriendnewsongs.extra.ERROR_MESSAGE");
		// The error broadcast's message is "Unable to play " followed by the track title, and the
		// service is left Stopped.
		assertEquals("Unable to play Broken", message);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}

	@Test
	public void soundboardPlayWhilePlayingRestartsFromZero() {
		SoundboardService service = start(SoundboardService.class, list(Playlist.RepeatMode.OFF));
		// The soundboard listens for its own PLAY action string, not the one getPlayAction
		// returns.
		send(service, "com.dalvonix.gfriendnewsongs.soundboard.action.PLAY", 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// 1500 ms of idle time advances the shadow player's position to exactly 1500.
		assertEquals(1500, service.getCurrentPosition());
		send(service, "com.dalvonix.gfriendnewsongs.soundboard.action.PLAY", 0);
		// A second PLAY of the same index while it is playing seeks back to 0 and keeps Playing,
		// without waiting for the track to end.
		assertEquals(0, service.getCurrentPosition());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		// Lasting focus, as below API 26 and as the player asks.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
	}
}
