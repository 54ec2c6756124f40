package com.dalvonix.gfriendnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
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
 * time labels' format and the blink that must not double up.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

	/** Does in onCreate what every screen does right after super.onCreate. */
	public static class Screen extends AndromoActivity {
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
