package com.dalvonix.gfriendnewsongs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it (a bundled
 * asset under AUDIO_FOLDER, or a remote file) into the matching public folder of external storage
 * (Ringtones, Notifications, Alarms), registers the copy in MediaStore flagged for its type and
 * makes it the default of that type. Broadcasts RINGTONE_SET, or ERROR when a step fails (category
 * DEFAULT). The screens check the permissions before they start it.
 */
public class SetRingtoneService extends IntentService {

	static final String EXTRA_AUDIO_ITEM = "com.dalvonix.gfriendnewsongs.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.dalvonix.gfriendnewsongs.SetRingtoneService.AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	static final String EXTRA_RINGTONE_TYPE = "com.dalvonix.gfriendnewsongs.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.dalvonix.gfriendnewsongs.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.dalvonix.gfriendnewsongs.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super(SetRingtoneService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String result = BROADCAST_ERROR;
		try {
			Uri uri = copy(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = BROADCAST_RINGTONE_SET;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	/**
	 * Copies the track and returns its MediaStore row. The track is opened first, so a missing one
	 * leaves neither file nor row. From Android 10 on, MediaStore places the file (RELATIVE_PATH);
	 * before, the file is written into the public folder and its path registered.
	 */
	private Uri copy(AudioItem item, String folder, int type) throws IOException {
		String directory = directoryFor(type);
		String name = Uri.parse(item.url).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		ContentResolver resolver = getContentResolver();
		Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		InputStream in = open(item, folder);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
				Uri uri = inserted(resolver.insert(collection, values));
				try {
					write(in, resolver.openOutputStream(uri));
				} catch (IOException | RuntimeException e) {
					resolver.delete(uri, null, null);
					throw e;
				}
				return uri;
			}
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, name);
			try {
				write(in, new FileOutputStream(file));
			} catch (IOException e) {
				file.delete();
				throw e;
			}
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			return inserted(resolver.insert(collection, values));
		} finally {
			in.close();
		}
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Folder "music" and url "a.mp3" give "music/a.mp3", as in the screens.
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
		}
		URLConnection connection = new URL(item.url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		return connection.getInputStream();
	}

	private static void write(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}

	private static Uri inserted(Uri uri) throws IOException {
		if (uri == null) {
			throw new IOException("MediaStore took no row");
		}
		return uri;
	}

	private static String directoryFor(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}
}
