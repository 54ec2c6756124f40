/*
 * Holds one CacheItem per uri, in the order each was first added. The status setters create a
 * missing entry and call the listener outside the lock, while the progress, path and downloaded
 * setters change only existing entries. writeTo with readFrom, and writeToParcel with CREATOR, use
 * one field order: uri, path, downloaded, state name, progress.
 */
package com.dalvonix.gfriendnewsongs;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalvonix.gfriendnewsongs.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by uri. It travels to AudioCacheSaver and back from AudioCacheLoader inside
 * intents; the listener stays behind. The sync tasks of the screens call it from worker threads,
 * hence every method locks the map.
 */
public class AudioCacheMap implements CacheSession, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/** The folder under the app's storage that files are downloaded to; AudioCacheService sets it. */
	static volatile String cacheFolder = "";

	/**
	 * Insertion order is kept, so the file and the parcel list entries in the order they were
	 * first added.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	private Listener listener;

	public AudioCacheMap() {
	}

	@Override
	public synchronized CacheItem getItem(String uri) {
		// An unknown uri yields CacheItem.empty() rather than null, so callers need no null check.
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheFolder() {
		return cacheFolder;
	}

	@Override
	public synchronized void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String uri, int progress) {
		CacheItem item = items.get(uri);
		if (item != null)
			item.progress = progress;
	}

	@Override
	public void setProgressAndStatus(String uri, int progress, CacheState status) {
		// The listener is read under the lock, so a setListener call in between cannot swap it
		// after this point.
		Listener listener;
		synchronized (this) {
			CacheItem item = add(uri);
			item.progress = progress;
			item.state = status;
			listener = this.listener;
		}
		if (listener != null)
			listener.onStatusChanged(uri, status);
	}

	@Override
	public void setStatus(String uri, CacheState status) {
		Listener listener;
		synchronized (this) {
			add(uri).state = status;
			listener = this.listener;
		}
		// The listener is told outside the lock; it sends broadcasts.
		if (listener != null)
			listener.onStatusChanged(uri, status);
	}

	@Override
	public synchronized void setFilePath(String uri, String filePath) {
		CacheItem item = items.get(uri);
		if (item != null)
			item.filePath = filePath != null ? filePath : "";
	}

	@Override
	public synchronized void setDownloaded(String uri, boolean isDownloaded) {
		CacheItem item = items.get(uri);
		if (item != null)
			item.downloaded = isDownloaded;
	}

	@Override
	public synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		// Having an entry is not enough: an item still downloading has downloaded false and
		// reports false here.
		return item != null && item.downloaded;
	}

	@Override
	public synchronized CacheState getStatus(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheState.NONE;
	}

	@Override
	public synchronized String getFilePath(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.filePath : "";
	}

	@Override
	public String getFileName(String uri) {
		String path = getFilePath(uri);
		// A path ending in /0000abcd_a.mp3 yields 0000abcd_a.mp3; an unknown uri yields an empty
		// name.
		return path.length() > 0 ? new File(path).getName() : "";
	}

	@Override
	public String createFilePath(String uri) {
		// The uri's hash keeps two files of the same name apart; the name keeps its extension.
		String name = Uri.parse(uri).getLastPathSegment();
		// Anything but letters, digits, dot, underscore and dash becomes an underscore, so a last
		// segment my song.mp3 becomes my_song.mp3; a uri with no path segment gives an empty name.
		name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
		// %08x prints the hash as eight hex digits, a negative hash in its unsigned 32-bit form,
		// so the prefix always has eight characters.
		return new File(cacheFolder, String.format("%08x_%s", uri.hashCode(), name)).getPath();
	}

	/**
	 * Returns the existing entry or inserts a new one; callers either hold the lock or own a map
	 * no other thread sees yet.
	 */
	private CacheItem add(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/** Writes the items as AudioCacheLoader reads them back with readFrom. */
	synchronized void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.filePath);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// The count written first drives the loop, so zero or a negative count reads no entries; a
		// uri repeated in the stream reuses its entry and the later fields win.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = map.add(in.readUTF());
			item.filePath = in.readUTF();
			item.downloaded = in.readBoolean();
			// A name not in CacheState makes valueOf throw IllegalArgumentException, which
			// AudioCacheLoader catches as a failed load.
			item.state = CacheState.valueOf(in.readUTF());
			item.progress = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.filePath);
			// downloaded travels as the int 1 or 0, and createFromParcel treats any non-zero value
			// as true.
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeString(item.state.name());
			dest.writeInt(item.progress);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			for (int count = source.readInt(); count > 0; count--) {
				CacheItem item = map.add(source.readString());
				item.filePath = source.readString();
				item.downloaded = source.readInt() != 0;
				item.state = CacheState.valueOf(source.readString());
				item.progress = source.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
