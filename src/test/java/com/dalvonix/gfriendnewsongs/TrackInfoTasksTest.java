/*
 * Robolectric tests for two AsyncTasks: MetadataFetchTask, which reads a stream's stats page, and
 * AssetInfoTask, which reads a bundled track's tags. Each task reports through callbacks that
 * Heard records: the number of calls, whether every call came on the main thread, and the last
 * values delivered. The run helper executes a task, waits for its background work, then idles the
 * main looper so the result delivered there reaches the callback. A MediaServer on port 8089 is
 * shared by the class and supplies the live stream and its stats.
 */
package com.dalvonix.gfriendnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import mediaserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

	/**
	 * The same asset path is opened in several tests; each openFd gives a new descriptor.
	 */
	private static final String TRACK = "Audio308925/tone_c4.ogg";
	private static MediaServer server;

	/** What a callback heard, and whether it heard it on the main thread. */
	static class Heard implements MetadataFetchTask.Callback, TrackInfoCallback {
		int calls;
		/**
		 * Starts true and is ANDed on every call, so a single call off the main thread leaves it
		 * false.
		 */
		boolean onMain = true;
		TrackMetadata metadata;
		TrackInfo trackInfo;
		String url;
		int code;

		private void heard() {
			calls++;
			onMain &= Looper.myLooper() == Looper.getMainLooper();
		}

		@Override
		public void onMetadata(TrackMetadata metadata) {
			heard();
			this.metadata = metadata;
		}

		@Override
		public void onError(String url, int code) {
			heard();
			this.url = url;
			this.code = code;
		}

		@Override
		public void onTrackInfo(TrackInfo trackInfo) {
			heard();
			this.trackInfo = trackInfo;
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		File folder = Files.createTempDirectory("media").toFile();
		// The content is never checked; only the file's name, song.ogg, shows up as the stats song
		// title.
		Files.write(new File(folder, "song.ogg").toPath(), new byte[2048]);
		server = new MediaServer(8089, folder).start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@SafeVarargs
	private static <P> Heard run(AsyncTask<P, ?, ?> task, Heard heard, P... params) throws Exception {
		task.execute(params);
		task.get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return heard;
	}

	@Test
	public void liveStreamStatsGiveListenersBitrateAndSongTitle() throws Exception {
		// A real listener on the stream, so the server counts one connection before the stats are
		// fetched. Reading one byte waits until the response has started, which the server sends
		// only after incrementing its counters. The stats line then reads 1,1,1,32,1,128,song.ogg.
		HttpURLConnection listener = (HttpURLConnection) new URL("http://stream.example.org:8089/stream").openConnection();
		InputStream in = listener.getInputStream();
		in.read();
		Heard heard = new Heard();
		// The stats page is at the server's root, whatever the stream's path.
		run(new MetadataFetchTask(heard), heard, "http://stream.example.org:8089/live/;stream.mp3");
		listener.disconnect();

		TrackMetadata m = heard.metadata;
		assertEquals(1, heard.calls);
		assertTrue(heard.onMain);
		assertEquals(1, m.currentListeners);
		assertEquals(1, m.online);
		assertEquals(1, m.peakListeners);
		assertEquals(MediaServer.MAX_LISTENERS, m.maxListeners);
		// One address and User-Agent pair has connected, and no other test in this class opens the
		// stream.
		assertEquals(1, m.uniqueListeners);
		assertEquals(MediaServer.BITRATE, m.bitrate);
		assertEquals("song.ogg", m.getSongTitle());
	}

	@Test
	public void pageWithoutStatsOrUnreachableHostGivesErrorWithStreamUrl() throws Exception {
		// A server that is no stats server answers 7.html with a plain HTML page.
		HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8090), 0);
		plain.createContext("/", exchange -> {
			byte[] page = "<html><body>Hello</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		plain.start();
		String notStats = "http://stream.example.org:8090/radio/stream";
		Heard heard = new Heard();
		try {
			run(new MetadataFetchTask(heard), heard, notStats);
		} finally {
			plain.stop(0);
		}
		assertEquals(notStats, heard.url);
		// A reachable page without stats must give one of these two codes, and the error must
		// carry the original stream URL.
		assertTrue(heard.code == -1 || heard.code == -3);

		String unreachable = "http://nohost.example.org:8089/stream";
		heard = new Heard();
		run(new MetadataFetchTask(heard), heard, unreachable);
		assertEquals(unreachable, heard.url);
		// An unreachable host must give a code other than the two used for a page without stats,
		// and exactly one callback.
		assertTrue(heard.code != -1 && heard.code != -3);
		assertEquals(1, heard.calls);
	}

	@Test
	public void assetTagsAreReadAndUntaggedAssetGivesNull() throws Exception {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(TRACK);
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		// Robolectric matches tags by the data source (descriptor, offset, length), so they apply
		// only to this descriptor.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
		Heard heard = new Heard();
		run(new AssetInfoTask(heard), heard, afd);
		assertEquals("Tone Band", heard.trackInfo.artist);
		assertEquals("Sines", heard.trackInfo.album);
		assertEquals("2015", heard.trackInfo.year);
		assertTrue(heard.onMain);
		// The descriptor is invalid after the run.
		assertFalse("the task closes the descriptor", afd.getFileDescriptor().valid());

		heard = new Heard();
		// A fresh descriptor has no tags registered, yet the callback is still called once, with
		// null.
		run(new AssetInfoTask(heard), heard, RuntimeEnvironment.getApplication().getAssets().openFd(TRACK));
		assertEquals(1, heard.calls);
		assertNull(heard.trackInfo);
	}

	@Test
	public void taskCancelledBeforeDeliveryReportsNothing() throws Exception {
		Heard heard = new Heard();
		AssetInfoTask task = new AssetInfoTask(heard);
		task.execute(RuntimeEnvironment.getApplication().getAssets().openFd(TRACK));
		task.get(30, TimeUnit.SECONDS);
		// The screens cancel when the progress dialog is cancelled, which may follow the lookup.
		task.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, heard.calls);
	}
}
