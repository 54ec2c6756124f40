package com.dalvonix.gfriendnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.ViewStub;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the screens rest on in their base and helpers: the order of AndromoActivity's calls, the
 * track rows' tap, long press and current mark, the time labels' format and the blink that must
 * not double up.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

	/** Does in onCreate what every screen does right after super.onCreate. */
	public static class Screen extends AndromoActivity
			implements TrackListAdapter.TrackSelectionListener, TrackListAdapter.TrackContextMenuListener {
		final List<String> calls = new ArrayList<>();

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			assertNotNull(findViewById(R.id.recycler));
			assertNotNull(getSupportActionBar());
			setToolbarTitle(R.string.Audio308925_activity_title);
			ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			stub.inflate();
			calls.add("onCreate");
		}

		@Override
		protected void onToolbarSwatchReady(int color, int textColor) {
			// Throws ClassCastException while the controls are still a ViewStub.
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			calls.add("swatch " + Integer.toHexString(color) + " " + textColor + " " + (controls != null));
		}

		@Override
		public void onTrackSelected(int position) {
			calls.add("play " + position);
		}

		@Override
		public void onCreateTrackContextMenu(ContextMenu menu, int position) {
			calls.add("menu " + position);
		}

		@Override
		protected void setContentView() {
			setContentView(R.layout.audio_main);
		}

		@Override
		public String[] getParentClassNamesArray() {
			return getResources().getStringArray(R.array.activity_000_classes);
		}

		@Override
		protected String getActivityTypeForAnalytics() {
			return "Audio";
		}

		@Override
		protected String getActivityTitleForAnalytics() {
			return "";
		}

		@Override
		protected boolean isDetailActivity() {
			return false;
		}

		@Override
		protected boolean isParentReachable() {
			return new ParentChecker().isReachable(this, "material");
		}

		@Override
		protected boolean isToolbarEnabled() {
			return true;
		}

		@Override
		protected boolean getHandleCustomWindowColor() {
			return false;
		}
	}

	@Test
	public void baseSetsContentAndToolbarBeforeSubclassAndSwatchOnceAfter() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		// The toolbar's colour is the theme's colorPrimary; the text colour is left to the theme.
		assertEquals(Arrays.asList("onCreate", "swatch ff37474f -1 true"), screen.calls);
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		assertEquals(screen.getString(R.string.Audio308925_activity_title), toolbar.getTitle());
	}

	@Test
	public void rowsMarkCurrentTrackPlayOnTapAndOpenMenuOnLongPress() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen);
		Playlist playlist = builder.withTracks(screen, R.array.Audio308925_track_files, R.array.Audio308925_track_titles,
				R.array.Audio308925_track_descriptions, R.array.Audio308925_track_types).build();
		playlist.setCurrentIndex(1);
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.setLayoutManager(new LinearLayoutManager(screen));
		recycler.setAdapter(new TrackListAdapter(screen, screen, screen, playlist, R.layout.audio_list_row_audio308925));
		ShadowLooper.idleMainLooper();

		assertFalse(recycler.findViewHolderForAdapterPosition(0).itemView.isActivated());
		assertTrue(recycler.findViewHolderForAdapterPosition(1).itemView.isActivated());
		recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
		recycler.findViewHolderForAdapterPosition(2).itemView.performLongClick();
		assertEquals(Arrays.asList("play 0", "menu 2"), screen.calls.subList(2, screen.calls.size()));
	}

	@Test
	public void timeFormatterGivesMinutesSecondsAndHours() {
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("59:59", TimeFormatter.format(3599000));
		assertEquals("1:02:05", TimeFormatter.format(3725000));
	}

	@Test
	public void blinkRunsOncePerTickWhenStartedTwiceAndStopsForGood() {
		final int[] runs = {0};
		BlinkController blink = new BlinkController(new Runnable() {
			@Override
			public void run() {
				runs[0]++;
			}
		});
		blink.start();
		blink.start();
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals(2, runs[0]);
		blink.stop();
		blink.stop();
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals(2, runs[0]);
		blink.start();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(3, runs[0]);
	}
}
