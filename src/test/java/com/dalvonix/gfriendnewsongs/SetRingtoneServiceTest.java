/*
 * Robolectric tests that drive SetRingtoneService through its three intent extras (the item, the
 * asset folder and the ringtone type) and then check what it leaves behind. Each check looks at
 * three places: the application's broadcasts, the MediaStore rows flagged for that type, and the
 * matching Settings.System entry. A MediaServer on port 8089, serving one song.ogg from a
 * temporary folder, is started once before all tests and stopped after them, so the remote-file
 * test can download from it.
 */
package com.dalvonix.gfriendnewsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import mediaserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * The bytes the server serves as song.ogg; the alarm test compares the downloaded copy against
	 * them, so they need not be real audio.
	 */
	private static final byte[] SONG = "not really audio".getBytes();
	private static MediaServer server;
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();

	@BeforeClass
	public static void startServer() throws Exception {
		File folder = Files.createTempDirectory("media").toFile();
		Files.write(new File(folder, "song.ogg").toPath(), SONG);
		// Port 8089 must match the port in the remote test's URL.
		server = new MediaServer(8089, folder).start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Runs the service's handler synchronously on the test thread through handleIntent, so the
	 * copy, the media row and the settings change are all done when it returns. The tests read the
	 * first broadcast in the returned list as the service's answer.
	 */
	private List<Intent> setSound(AudioItem item, String folder, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.dalvonix.gfriendnewsongs.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.dalvonix.gfriendnewsongs.SetRingtoneService.AUDIO_FOLDER", folder);
		intent.putExtra("com.dalvonix.gfriendnewsongs.SetRingtoneService.RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		return shadowOf(app).getBroadcastIntents();
	}

	private static File notifications() {
		return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS);
	}

	/**
	 * The projection order fixes the indexes used below: 0 is _ID, 1 is DATA (the file path), 2 is
	 * TITLE. The selection is the flag column set to 1, for example IS_ALARM gives "is_alarm=1".
	 */
	private Cursor rowsFlagged(String flag) {
		return resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE },
				flag + "=1", null, null);
	}

	private String uriOf(Cursor row) {
		return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getLong(0)).toString();
	}

	@Test
	public void bundledTrackBecomesNotificationSound() throws Exception {
		List<Intent> sent = setSound(new AudioItem(AudioItem.TYPE_ASSET, "tone_c4.ogg", "Tone C4", null), "Audio308925",
				RingtoneManager.TYPE_NOTIFICATION);

		assertEquals(1, sent.size());
		assertEquals("com.dalvonix.gfriendnewsongs.SetRingtoneService.RINGTONE_SET", sent.get(0).getAction());
		assertTrue(sent.get(0).hasCategory(Intent.CATEGORY_DEFAULT));
		try (Cursor row = rowsFlagged(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)) {
			// Exactly one flagged row, so the service inserted a single entry for the sound.
			assertEquals(1, row.getCount());
			row.moveToFirst();
			assertEquals("Tone C4", row.getString(2));
			File copy = new File(row.getString(1));
			assertEquals(notifications(), copy.getParentFile());
			// Reads the whole bundled asset in 4096-byte chunks so the copy can be compared with
			// it byte for byte.
			ByteArrayOutputStream asset = new ByteArrayOutputStream();
			try (InputStream in = app.getAssets().open("Audio308925/tone_c4.ogg")) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					asset.write(buffer, 0, n);
				}
			}
			assertArrayEquals(asset.toByteArray(), Files.readAllBytes(copy.toPath()));
			assertEquals(uriOf(row), Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
		}
	}

	@Test
	public void remoteFileIsDownloadedAsAlarmSound() throws Exception {
		AudioItem item = new AudioItem(AudioItem.TYPE_FILE, "http://media.example.org:8089/files/song.ogg", "Song", null);
		// A remote item takes no asset folder, so null is passed.
		List<Intent> sent = setSound(item, null, RingtoneManager.TYPE_ALARM);

		assertEquals("com.dalvonix.gfriendnewsongs.SetRingtoneService.RINGTONE_SET", sent.get(0).getAction());
		try (Cursor row = rowsFlagged(MediaStore.Audio.AudioColumns.IS_ALARM)) {
			assertEquals(1, row.getCount());
			row.moveToFirst();
			assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_ALARMS),
					new File(row.getString(1)).getParentFile());
			assertArrayEquals(SONG, Files.readAllBytes(new File(row.getString(1)).toPath()));
			assertEquals(uriOf(row), Settings.System.getString(resolver, Settings.System.ALARM_ALERT));
		}
	}

	@Test
	public void missingAssetBroadcastsErrorAndSetsNothing() {
		List<Intent> sent = setSound(new AudioItem(AudioItem.TYPE_ASSET, "missing.ogg", "Missing", null), "Audio308925",
				RingtoneManager.TYPE_NOTIFICATION);

		assertEquals("com.dalvonix.gfriendnewsongs.SetRingtoneService.ERROR", sent.get(0).getAction());
		try (Cursor rows = rowsFlagged(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)) {
			assertEquals(0, rows.getCount());
		}
		// list() gives null when the folder does not exist, so either null or an empty array shows
		// no partial copy was left behind.
		String[] left = notifications().list();
		assertTrue(left == null || left.length == 0);
		// The failed request must leave the notification sound unset, not pointing at any row.
		assertNull(Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
	}
}
