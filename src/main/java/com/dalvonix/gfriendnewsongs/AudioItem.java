package com.dalvonix.gfriendnewsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its type word tells where it comes from: a file bundled under the
 * playlist's asset folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/** Type words of the track arrays; a remote playlist entry is Playlist.TYPE_PLAYLIST. */
	static final String TYPE_ASSET = "asset";
	static final String TYPE_FILE = "file";
	static final String TYPE_STREAM = "stream";

	/** What the item is as a stream: a live stream has no end and no file to keep. */
	static final class StreamInfo {
		private final boolean live;

		StreamInfo(boolean live) {
			this.live = live;
		}

		boolean isLive() {
			return live;
		}
	}

	final String type;
	/** The file name under the playlist's folder for an asset, else the remote address. */
	final String url;
	String title;
	String description;
	String album;
	String artist;
	String year;
	final StreamInfo streamInfo;

	AudioItem(String type, String url, String title, String description) {
		this.type = type;
		this.url = url;
		this.title = title;
		this.description = description;
		streamInfo = new StreamInfo(TYPE_STREAM.equals(type));
	}

	/** An item that is the same as no real item. */
	static AudioItem empty() {
		return new AudioItem(null, null, null, null);
	}

	static boolean areSame(AudioItem first, AudioItem second) {
		return first != null && first.isSameAs(second);
	}

	/** Same track: items read again from a file are new objects with the same url. */
	boolean isSameAs(AudioItem other) {
		return other != null && url != null && url.equals(other.url);
	}

	boolean isAsset() {
		return TYPE_ASSET.equals(type);
	}

	boolean isRemote() {
		return TYPE_FILE.equals(type) || TYPE_STREAM.equals(type);
	}

	/** Only a remote file can be downloaded into the cache. */
	boolean isCacheable() {
		return TYPE_FILE.equals(type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(type);
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
