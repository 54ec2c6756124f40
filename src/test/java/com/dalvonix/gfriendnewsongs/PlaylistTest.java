/*
 * Checks Playlist's stepping, shuffle order, index bounds and expandability, and checks that
 * AudioItem survives a round trip through a Parcel. The lists are built from arrays with
 * PlaylistBuilder. walk() starts from no current track and records the index after each
 * next(MANUAL), so whole visiting orders can be compared in one assertion. repeatMode and
 * shuffleMode are plain fields that the tests set directly on the list between steps.
 */
package com.dalvonix.gfriendnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The rules of a playlist that the screens and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void nextAndPreviousFollowTheRowsUnderEachRepeatMode() {
		// Rows t0 to t2; under OFF four steps give 0, 1, 2 and then -1 once the list has run out.
		Playlist list = tracks(3);
		// OFF: the list ends after its last track; previous stops at the first.
		assertEquals(Arrays.asList(0, 1, 2, -1), walk(list, 4));
		list.setCurrentIndex(0);
		list.previous();
		assertEquals(0, list.getCurrentIndex());

		// Under ALL_TRACKS, previous from index 0 wraps to 2, and next from 2 wraps back to 0.
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.previous();
		assertEquals(2, list.getCurrentIndex());
		list.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, list.getCurrentIndex());

		// ONE_TRACK: a track that ended plays again, a skip moves on.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		list.next(Playlist.AdvanceReason.AUTOMATIC);
		assertEquals(0, list.getCurrentIndex());
		list.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, list.getCurrentIndex());
	}

	@Test
	public void shuffleOrderVisitsEveryRowOnceAndLeavesTheRowsInPlace() {
		Playlist list = tracks(5);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// shuffle permutes only the visiting order: each of the five rows is visited once, the
		// sixth step gives -1 under OFF, and row 3 still holds "t3".
		list.shuffle();
		List<Integer> order = walk(list, 6);
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(order.subList(0, 5)));
		assertEquals(-1, (int) order.get(5));
		assertEquals("t3", list.getItem(3).url);

		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// From the last entry in the shuffled order, next wraps to the first entry; two previous
		// steps then go back to the last entry and then the one before it.
		list.setCurrentIndex(order.get(4));
		list.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(order.get(0), (Integer) list.getCurrentIndex());
		list.previous();
		list.previous();
		assertEquals(order.get(3), (Integer) list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps the shuffled position when a track ends, and a manual skip follows the
		// shuffled order.
		list.next(Playlist.AdvanceReason.AUTOMATIC);
		assertEquals(order.get(3), (Integer) list.getCurrentIndex());
		list.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(order.get(4), (Integer) list.getCurrentIndex());
	}

	@Test
	public void aBadIndexGivesNoItem() {
		// With two rows, -1 and 2 are both out of range and give null; no current index is set
		// yet, so there is no current item.
		Playlist list = tracks(2);
		assertNull(list.getItem(-1));
		assertNull(list.getItem(2));
		assertNull(list.getUri(2));
		assertNull(list.getCurrentItem());
		// setCurrentIndex(5) is accepted, but it yields no item and isCurrentIndex(5) is false.
		list.setCurrentIndex(5);
		assertNull(list.getCurrentItem());
		assertFalse(list.isCurrentIndex(5));
	}

	@Test
	public void onlyAListWithARemotePlaylistIsExpandable() {
		// Of the three screens' type arrays, only Audio308965's is expected to hold a remote
		// playlist.
		assertFalse(Playlist.isExpandable(context, R.array.Audio308925_track_types, R.array.Audio308925_track_files));
		assertTrue(Playlist.isExpandable(context, R.array.Audio308965_track_types, R.array.Audio308965_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio308967_track_types, R.array.Audio308967_track_files));
	}

	@Test
	public void itemsKeepTheirKindThroughAParcel() {
		// One row of each kind; unparcel writes each item to a Parcel and reads it back to check
		// what survives.
		Playlist list = new Playlist.PlaylistBuilder(context).withEntries(
				new String[] {"a.ogg", "http://stream.example.org:8089/stream", "http://media.example.org:8089/files/a.ogg"},
				new String[] {"A", "Radio", "Remote A"}, new String[] {"", "", ""},
				new String[] {AudioItem.TYPE_ASSET, AudioItem.TYPE_STREAM, AudioItem.TYPE_FILE}).build();
		AudioItem asset = unparcel(list.getItem(0));
		AudioItem stream = unparcel(list.getItem(1));
		AudioItem file = unparcel(list.getItem(2));

		assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isCacheable() && !asset.streamInfo.isLive());
		assertTrue(!stream.isAsset() && stream.isRemote() && !stream.isCacheable() && stream.streamInfo.isLive());
		assertTrue(!file.isAsset() && file.isRemote() && file.isCacheable() && !file.streamInfo.isLive());
		assertEquals("Remote A", file.title);
		// An unparcelled item is still the same as the list's original, while AudioItem.empty() is
		// not the same as it.
		assertTrue(file.isSameAs(list.getItem(2)) && !AudioItem.empty().isSameAs(file));
	}

	private Playlist tracks(int count) {
		String[] files = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++) {
			// Each row uses "t" plus its index as its file, title and description.
			files[i] = "t" + i;
			types[i] = AudioItem.TYPE_ASSET;
		}
		return new Playlist.PlaylistBuilder("list", "Folder/list").withEntries(files, files, files, types).build();
	}

	/** The current index after each of count MANUAL steps from no current track. */
	private static List<Integer> walk(Playlist list, int count) {
		List<Integer> indices = new ArrayList<>();
		list.setCurrentIndex(-1);
		for (int i = 0; i < count; i++) {
			list.next(Playlist.AdvanceReason.MANUAL);
			indices.add(list.getCurrentIndex());
		}
		return indices;
	}

	private static AudioItem unparcel(AudioItem item) {
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds to the start before reading, since CREATOR reads from the current data position.
		parcel.setDataPosition(0);
		return AudioItem.CREATOR.createFromParcel(parcel);
	}
}
