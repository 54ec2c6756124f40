/*
 * Exercises AudioCacheService's download, delete, error, cancel and cache-index save and load
 * through the broadcasts it sends, against a MediaServer publishing a generated 40000-byte file.
 * Before each test a receiver records the six broadcast actions, and the service is created and
 * bound by its START action to get the instance. Tests then drive it with startService intents or
 * direct calls. Because Robolectric only records starts, await does the system's part: it delivers
 * each recorded intent, after a parcel round trip, to a service created on demand, idles the main
 * looper, and repeats until a condition holds or 10 s pass.
 */
package com.dalvonix.gfriendnewsongs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import com.dalvonix.gfriendnewsongs.CacheItem.CacheState;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

/** AudioCacheService started and bound as the screens do it, with its three services run for it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String ACTION = "com.dalvonix.gfriendnewsongs.AudioCache.action.";
	private static final String BROADCAST = "com.dalvonix.gfriendnewsongs.AudioCache.broadcast.";
	private static final String EXTRA = "com.dalvonix.gfriendnewsongs.extra.";
	private static final String TONE = "http://media.example.org:8089/files/tone.wav";
	/**
	 * The stream never finishes by itself, so its download stays DOWNLOADING until cancelled,
	 * which the cancel test relies on.
	 */
	private static final String STREAM = "http://stream.example.org:8089/stream";

	/**
	 * A class rule, since the server publishes from this folder for the whole class.
	 */
	@ClassRule
	public static final TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Written once and compared byte for byte with the downloaded copy.
	 */
	private static final byte[] tone = new byte[40000];
	private static MediaServer server;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name; await reuses an entry instead of creating a second instance of the same
	 * service.
	 */
	private final Map<String, Service> services = new HashMap<>();
	private final List<Intent> received = new ArrayList<>();
	private final List<String> states = new ArrayList<>();
	private AudioCacheService cacheService;
	/**
	 * Counts up across every delivery in a test, so each start gets a new id.
	 */
	private int startId;

	@BeforeClass
	public static void startServer() throws Exception {
		File served = temp.newFolder("served");
		// Each byte is i * 7 cut to 8 bits, e.g. i = 40 gives 280, stored as 24; a varied pattern
		// makes a shifted or truncated copy fail the comparison.
		for (int i = 0; i < tone.length; i++)
			tone[i] = (byte) (i * 7);
		Files.write(new File(served, "tone.wav").toPath(), tone);
		server = new MediaServer(8089, served).start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void bindCacheService() {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "STATUS_CHANGE", "SAVED", "LOADED"})
			filter.addAction(BROADCAST + action);
		// Listing the default category lets broadcasts carrying it still match; a filter rejects
		// an intent with a category it lacks.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
				// Recorded as "url status", the form the download test compares in order.
				if (intent.getAction().endsWith("STATUS_CHANGE"))
					states.add(intent.getStringExtra(EXTRA + "FILE") + " " + intent.getStringExtra(EXTRA + "STATUS"));
			}
		}, filter);
		// The system's part of BIND_AUTO_CREATE: create the service and hand its binder over.
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		// Putting the bound instance in the map makes await deliver its own starts to it, not to a
		// second instance.
		services.put(AudioCacheService.class.getName(), service);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioCacheService.class), service.onBind(new Intent()));
		app.bindService(new Intent(ACTION + "START", null, app, AudioCacheService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder exposes the service through a reference, which this unwraps.
				cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				cacheService = null;
			}
		}, Context.BIND_AUTO_CREATE);
		// Running the main looper delivers onServiceConnected, so cacheService is set before any
		// test uses it.
		shadowOf(getMainLooper()).idle();
	}

	@After
	public void stopWorkers() {
		// Destroying an IntentService quits its worker, so none keeps running into the next test;
		// other services are left alone.
		for (Service service : services.values())
			if (service instanceof IntentService)
				service.onDestroy();
	}

	@Test
	public void downloadKeepsServedAudioInCacheFolderAndDeleteRemovesIt() throws Exception {
		app.startService(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", TONE).putExtra(EXTRA + "AUTOPLAY", true));
		await(() -> count(BROADCAST + "DOWNLOADED") == 1);

		File file = new File(cacheService.getFilePath(TONE));
		assertTrue(cacheService.isCached(TONE));
		// Downloads land in the audio_cache folder under the app's files directory.
		assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
		assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
		assertTrue(last(BROADCAST + "DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", false));
		// A completed download reports exactly these three states in this order.
		assertEquals(Arrays.asList(TONE + " QUEUED", TONE + " DOWNLOADING", TONE + " DOWNLOADED"), states);

		app.startService(new Intent(ACTION + "DELETE", null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", TONE));
		await(() -> count(BROADCAST + "DELETED") == 1);
		assertFalse(file.exists());
		assertFalse(cacheService.isCached(TONE));
		// After delete the url is back to READY, not removed.
		assertEquals(CacheState.READY, cacheService.getStatus(TONE));
	}

	@Test
	public void htmlReplyEndsInErrorWithNoFileKept() throws Exception {
		String page = "http://media.example.org:8089/about.html";
		// download reports the request as accepted; the HTML reply only fails later, as an ERROR
		// broadcast.
		assertTrue(cacheService.download(page, false, false));
		await(() -> count(BROADCAST + "ERROR") == 1);

		assertEquals(CacheState.ERROR, cacheService.getStatus(page));
		assertFalse(cacheService.isCached(page));
		// The rejected reply leaves the cache folder empty.
		assertEquals(0, new File(app.getFilesDir(), "audio_cache").list().length);
	}

	@Test
	public void cancelStopsRunningDownloadOnlyAndTheQueueGoesOn() throws Exception {
		cacheService.download(STREAM, false, false);
		await(() -> cacheService.getStatus(STREAM) == CacheState.DOWNLOADING);
		// One download at a time: the second waits, and a queued download is not cancelled.
		cacheService.download(TONE, false, false);
		cacheService.cancelDownload(TONE);
		// Waiting through await keeps delivering starts and idling for 300 ms, so a cancel that
		// worked would have had time to show.
		long later = System.currentTimeMillis() + 300;
		await(() -> System.currentTimeMillis() > later);
		assertEquals(CacheState.QUEUED, cacheService.getStatus(TONE));

		cacheService.cancelDownload(STREAM);
		await(() -> cacheService.getStatus(STREAM) == CacheState.CANCELLED);
		// After the stream's cancel the queued tone proceeds and finishes.
		await(() -> count(BROADCAST + "DOWNLOADED") == 1);
		assertFalse(cacheService.isCached(STREAM));
		assertFalse(new File(cacheService.getFilePath(STREAM)).exists());
		// Only the tone's file remains; the cancelled stream left none.
		assertEquals(1, new File(app.getFilesDir(), "audio_cache").list().length);
	}

	@Test
	public void savedCacheLoadsBackAndMissingFileLoadsEmpty() throws Exception {
		// Setting a status before loading proves the load replaces the index: a file never saved
		// loads empty, so TONE is gone.
		cacheService.setStatus(TONE, CacheState.PAUSED);
		load("Audio308925_cache.dat", 1);
		assertFalse(cacheService.contains(TONE));

		cacheService.setStatus(TONE, CacheState.DOWNLOADED);
		cacheService.setFilePath(TONE, "/data/tone.wav");
		cacheService.setDownloaded(TONE, true);
		cacheService.setProgress(TONE, 1234);
		app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FILENAME", "Audio308925_cache.dat"));
		await(() -> count(BROADCAST + "SAVED") == 1);
		// Changed after saving, so the values checked below can only come from the file.
		cacheService.setStatus(TONE, CacheState.ERROR);
		cacheService.setDownloaded(TONE, false);

		load("Audio308925_cache.dat", 2);
		CacheItem item = cacheService.getItem(TONE);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		assertEquals("/data/tone.wav", item.filePath);
		assertEquals(1234, item.progress);
	}

	@Test
	public void switchCacheSavesTheLoadedFileBeforeLoadingTheOther() throws Exception {
		// The first switch loads a file never saved, giving an empty index.
		cacheService.switchCache("Audio308965_cache.dat");
		await(() -> count(BROADCAST + "LOADED") == 1);
		cacheService.setStatus(TONE, CacheState.STOPPED);

		// Switching saves the current index, here with TONE, and loads the other empty file.
		cacheService.switchCache("Audio308967_cache.dat");
		await(() -> count(BROADCAST + "LOADED") == 2);
		assertFalse(cacheService.contains(TONE));
		cacheService.setStatus(STREAM, CacheState.QUEUED);

		cacheService.switchCache("Audio308965_cache.dat");
		await(() -> count(BROADCAST + "LOADED") == 3);
		assertEquals(CacheState.STOPPED, cacheService.getStatus(TONE));
		assertFalse(cacheService.contains(STREAM));
		// Three switches gave two SAVED broadcasts: the first switch saved nothing, each later one
		// saved before loading.
		assertEquals(2, count(BROADCAST + "SAVED"));
	}

	/**
	 * loads is the running total of LOADED broadcasts expected in this test, so the second load in
	 * a test passes 2.
	 */
	private void load(String filename, int loads) throws Exception {
		app.startService(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FILENAME", filename));
		await(() -> count(BROADCAST + "LOADED") == loads);
		assertEquals(filename, last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
	}

	private int count(String action) {
		int count = 0;
		for (Intent intent : received)
			if (action.equals(intent.getAction()))
				count++;
		return count;
	}

	private Intent last(String action) {
		Intent last = null;
		for (Intent intent : received)
			if (action.equals(intent.getAction()))
				last = intent;
		return last;
	}

	/** Plays the system: runs started services (their intents parcelled on the way) and the main looper. */
	private void await(BooleanSupplier done) throws Exception {
		// A 10 s deadline for the whole wait, checked after every pass.
		long end = System.currentTimeMillis() + 10000;
		do {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				String name = intent.getComponent().getClassName();
				Service service = services.get(name);
				// A service class seen for the first time is created and kept for the rest of the
				// test.
				if (service == null) {
					service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
					services.put(name, service);
				}
				// The parcel round trip copies the intent as a real start would, so an extra that
				// cannot be parcelled fails here.
				Parcel parcel = Parcel.obtain();
				intent.writeToParcel(parcel, 0);
				parcel.setDataPosition(0);
				Intent copy = Intent.CREATOR.createFromParcel(parcel);
				parcel.recycle();
				// Lets Parcelable extras of this app's classes be read back with the test's class
				// loader.
				copy.setExtrasClassLoader(getClass().getClassLoader());
				service.onStartCommand(copy, 0, ++startId);
			}
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
			// The condition is checked only after a full pass, so each call delivers pending
			// starts at least once.
			assertTrue("timed out", System.currentTimeMillis() < end);
		} while (!done.getAsBoolean());
	}
}
