package com.dalvonix.gfriendnewsongs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track and its play order. Lists are made by a
 * PlaylistBuilder from the screen's four track arrays and kept as JSON by a PlaylistLoader.
 */
public class Playlist {

	/** Type word of a remote M3U playlist entry, which expansion replaces by the tracks it lists. */
	static final String TYPE_PLAYLIST = "playlist";

	enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/** How a list was made. */
	enum PlaylistSource {
		AUTOMATIC
	}

	/** Why the list moves on: the user skipped (MANUAL) or the track ended (AUTOMATIC). */
	enum AdvanceReason {
		MANUAL,
		AUTOMATIC
	}

	/** The part of the storage path after the slash; it names the list across reloads. */
	String id;
	/** The storage path, e.g. "Audio308925/playlist_791898_679314_308925"; before the slash is the asset folder. */
	String name;
	String folder;
	PlaylistSource source;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	/** What the player does with this list; the screens keep it in step with the player's broadcasts. */
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	String ownerClassName;
	// Metadata that the managers carry from a seed list into its expansion.
	String path;
	String tag;
	int version;
	String thumbnailUrl;
	String thumbnailUrlSmall;
	String siteGreatUrl;
	String siteUrl;
	long createdTime;
	String sourceUrl;
	String imageUrl;
	String extra;

	private final List<AudioItem> items = new ArrayList<>();
	private int currentIndex = -1;
	/** Item indices in shuffled play order; the items themselves keep their indices. */
	private List<Integer> shuffleOrder;

	private Playlist() {
	}

	/** True when the list holds a remote playlist entry; the type word alone decides. */
	static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		for (String type : context.getResources().getStringArray(trackTypesResId)) {
			if (TYPE_PLAYLIST.equals(type)) {
				return true;
			}
		}
		return false;
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at a row, or null for an index outside the list. */
	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The url of the item at a row (the cache's key), or null. */
	String getUri(int index) {
		return isValidIndex(index) ? items.get(index).url : null;
	}

	/** -1 when no track is current. */
	int getCurrentIndex() {
		return currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Any value is kept; an index outside the list means no current track. */
	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/** First row holding this very item, or -1. */
	int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	/** First row whose item has this url, or -1. */
	int indexOfUri(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).url != null && items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	/** The same list, possibly another instance of it: built, loaded or expanded from the same storage path. */
	boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** Both lists hold the same tracks in the same rows. */
	boolean sameContents(Playlist other) {
		if (other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** The same list with the same tracks and the same current track. */
	boolean matches(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		return isSameAs(playlist) && sameContents(playlist) && currentIndex == playlist.currentIndex;
	}

	/** Draws a new shuffle order, used by next and previous under SHUFFLE. */
	void shuffle() {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	/**
	 * Moves to the next track in play order. A track that ended is repeated under ONE_TRACK. After
	 * the last track the list starts over under ALL_TRACKS and has no current track otherwise.
	 */
	void next(AdvanceReason reason) {
		if (items.isEmpty()
				|| (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))) {
			return;
		}
		int position = playPosition() + 1;
		if (position < items.size()) {
			currentIndex = trackAt(position);
		} else {
			currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? trackAt(0) : -1;
		}
	}

	/** Moves to the previous track in play order. Before the first track it wraps under ALL_TRACKS and stays otherwise. */
	void previous() {
		if (items.isEmpty()) {
			return;
		}
		int position = playPosition() - 1;
		if (position < 0) {
			position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
		currentIndex = trackAt(position);
	}

	/** Position of the current track in play order, -1 with none. */
	private int playPosition() {
		if (!isValidIndex(currentIndex)) {
			return -1;
		}
		return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().indexOf(currentIndex) : currentIndex;
	}

	private int trackAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().get(position) : position;
	}

	private List<Integer> playOrder() {
		if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
			shuffle();
		}
		return shuffleOrder;
	}

	/**
	 * Makes a list from track entries. Each entry is a file, a title, a description and a type
	 * word: AudioItem.TYPE_ASSET, TYPE_FILE, TYPE_STREAM or Playlist.TYPE_PLAYLIST.
	 */
	static class PlaylistBuilder {
		String id;
		/** The storage path "folder/id"; it gives the list's asset folder and, without an id, the id. */
		String name;
		PlaylistSource source;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String ownerClassName;
		String path;
		String tag;
		int version;
		String thumbnailUrl;
		String thumbnailUrlSmall;
		String siteGreatUrl;
		String siteUrl;
		long createdTime;
		String sourceUrl;
		String imageUrl;
		String extra;

		private final List<AudioItem> items = new ArrayList<>();
		/** Written by cancel from another thread; CANCELLED is never replaced. */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/** A screen's builder; withTracks gets its own context. */
		PlaylistBuilder(Context context) {
		}

		PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds the entries of the four string arrays, as withEntries does. */
		PlaylistBuilder withTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			return withEntries(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/**
		 * Adds one item per entry. A remote playlist entry is fetched and replaced by the tracks it
		 * lists; one that cannot be read is skipped. Stops at the next entry once cancelled.
		 */
		PlaylistBuilder withEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
			moveTo(PlaylistLoader.LoaderState.RUNNING);
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				if (TYPE_PLAYLIST.equals(types[i])) {
					try {
						items.addAll(fetchPlaylist(files[i], titles[i], descriptions[i]));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					items.add(new AudioItem(types[i], files[i], titles[i], descriptions[i]));
				}
			}
			moveTo(PlaylistLoader.LoaderState.FINISHED);
			return this;
		}

		/** Reads an M3U playlist; a track's title is its #EXTINF title, else the entry's title. */
		private List<AudioItem> fetchPlaylist(String address, String title, String description) throws IOException {
			List<AudioItem> tracks = new ArrayList<>();
			URL base = new URL(address);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String trackTitle = title;
				String line;
				while ((line = reader.readLine()) != null && !isCancelled()) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						trackTitle = line.substring(line.indexOf(',') + 1);
					} else if (line.length() > 0 && !line.startsWith("#")) {
						tracks.add(new AudioItem(AudioItem.TYPE_FILE, new URL(base, line).toString(), trackTitle, description));
						trackTitle = title;
					}
				}
			} finally {
				connection.disconnect();
			}
			return tracks;
		}

		Playlist build() {
			Playlist playlist = new Playlist();
			int slash = name == null ? -1 : name.indexOf('/');
			playlist.folder = slash < 0 ? null : name.substring(0, slash);
			playlist.id = id != null || name == null ? id : name.substring(slash + 1);
			playlist.name = name;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			playlist.path = path;
			playlist.tag = tag;
			playlist.version = version;
			playlist.thumbnailUrl = thumbnailUrl;
			playlist.thumbnailUrlSmall = thumbnailUrlSmall;
			playlist.siteGreatUrl = siteGreatUrl;
			playlist.siteUrl = siteUrl;
			playlist.createdTime = createdTime;
			playlist.sourceUrl = sourceUrl;
			playlist.imageUrl = imageUrl;
			playlist.extra = extra;
			playlist.items.addAll(items);
			return playlist;
		}

		/** Stops the entries, a remote playlist being read included, at its next line. */
		void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		private void moveTo(PlaylistLoader.LoaderState next) {
			if (state != PlaylistLoader.LoaderState.CANCELLED) {
				state = next;
			}
		}
	}

	/** Saves a list as JSON in app storage and reads it back. */
	static class PlaylistLoader {

		enum LoaderState {
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		/** The managers set CANCELLED from another thread; a later step never replaces it. */
		volatile LoaderState state = LoaderState.PENDING;
		/** Modification time of the file last loaded, in milliseconds. */
		long lastModified;
		private Playlist playlist;
		private JSONObject json;

		PlaylistLoader() {
		}

		/** A loader that saves this list. */
		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a missing one throws FileNotFoundException, one that is not JSON leaves the loader failed. */
		void load(Context context, String filename) throws IOException {
			moveTo(LoaderState.RUNNING);
			lastModified = context.getFileStreamPath(filename).lastModified();
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1 && !isCancelled()) {
					bytes.write(buffer, 0, count);
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				moveTo(LoaderState.FINISHED);
			} catch (JSONException e) {
				moveTo(LoaderState.FAILED);
			} finally {
				in.close();
			}
		}

		/** The list that load read. */
		Playlist read(Context context) throws IOException {
			try {
				PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
				builder.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
				builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				builder.ownerClassName = json.optString("ownerClassName", null);
				builder.path = json.optString("path", null);
				builder.tag = json.optString("tag", null);
				builder.version = json.optInt("version");
				builder.thumbnailUrl = json.optString("thumbnailUrl", null);
				builder.thumbnailUrlSmall = json.optString("thumbnailUrlSmall", null);
				builder.siteGreatUrl = json.optString("siteGreatUrl", null);
				builder.siteUrl = json.optString("siteUrl", null);
				builder.createdTime = json.optLong("createdTime");
				builder.sourceUrl = json.optString("sourceUrl", null);
				builder.imageUrl = json.optString("imageUrl", null);
				builder.extra = json.optString("extra", null);
				JSONArray entries = json.getJSONArray("items");
				for (int i = 0; i < entries.length(); i++) {
					JSONObject entry = entries.getJSONObject(i);
					AudioItem item = new AudioItem(entry.optString("type", null), entry.optString("url", null),
							entry.optString("title", null), entry.optString("description", null));
					item.album = entry.optString("album", null);
					item.artist = entry.optString("artist", null);
					item.year = entry.optString("year", null);
					builder.items.add(item);
				}
				Playlist loaded = builder.build();
				loaded.currentIndex = json.getInt("currentIndex");
				return loaded;
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/** Writes the loader's list to the file in app storage. Absent values are left out. */
		void save(Context context, String filename) throws IOException {
			moveTo(LoaderState.RUNNING);
			JSONObject out = new JSONObject();
			try {
				out.put("id", playlist.id);
				out.put("name", playlist.name);
				out.put("source", playlist.source == null ? null : playlist.source.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("ownerClassName", playlist.ownerClassName);
				out.put("path", playlist.path);
				out.put("tag", playlist.tag);
				out.put("version", playlist.version);
				out.put("thumbnailUrl", playlist.thumbnailUrl);
				out.put("thumbnailUrlSmall", playlist.thumbnailUrlSmall);
				out.put("siteGreatUrl", playlist.siteGreatUrl);
				out.put("siteUrl", playlist.siteUrl);
				out.put("createdTime", playlist.createdTime);
				out.put("sourceUrl", playlist.sourceUrl);
				out.put("imageUrl", playlist.imageUrl);
				out.put("extra", playlist.extra);
				out.put("currentIndex", playlist.currentIndex);
				JSONArray entries = new JSONArray();
				for (AudioItem item : playlist.items) {
					entries.put(new JSONObject()
							.put("type", item.type)
							.put("url", item.url)
							.put("title", item.title)
							.put("description", item.description)
							.put("album", item.album)
							.put("artist", item.artist)
							.put("year", item.year));
				}
				out.put("items", entries);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				file.write(out.toString().getBytes("UTF-8"));
			} finally {
				file.close();
			}
			moveTo(LoaderState.FINISHED);
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		private void moveTo(LoaderState next) {
			if (state != LoaderState.CANCELLED) {
				state = next;
			}
		}
	}
}
