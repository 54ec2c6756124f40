/*
 * Measures AspectRatioImageView and checks TintableImageView's color filter, building each view in
 * code from Robolectric attribute sets instead of inflating a layout. The aspect test measures one
 * view under a parent that carries the linked id and another in a window where no ancestor has it,
 * then compares the measured sizes. The tint test switches the view's enabled state to see which
 * color of a state list ends up in the filter.
 */
package com.dalvonix.gfriendnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

	/**
	 * A set-up activity provides a themed context for the views and a window for setContentView in
	 * the unlinked case.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void aspectRatioImageViewFitsDrawableIntoLinkedAncestorShare() {
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjustBounds, "width|height")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.heightRatio, "1.0")
				.addAttribute(R.attr.linkedViewId, "@android:id/content")
				.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		// The anchor's 400 × 300 layout params are what the view reads as its linked ancestor's
		// size, which is why it must be its parent before measure.
		FrameLayout anchor = new FrameLayout(activity);
		anchor.setId(android.R.id.content);
		anchor.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
		anchor.addView(view);

		int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
		view.measure(spec, spec);

		// The anchor's 400 px width at ratio 0.5 caps the width at 200, the 2:1 drawable follows.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());

		// In a window where no ancestor has the linked id, the search ends at the root and the plain fit applies.
		AspectRatioImageView unlinked = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjustBounds, "width|height")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.linkedViewId, "@android:id/button1")
				.build());
		unlinked.setImageDrawable(drawable);
		activity.setContentView(unlinked);
		// Height is exact at 300, and the 100 × 50 drawable is 2:1, so the width comes out at 300
		// × 2 = 600, which still fits the 1000 width spec.
		unlinked.measure(spec, View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		assertEquals(600, unlinked.getMeasuredWidth());
		assertEquals(300, unlinked.getMeasuredHeight());
	}

	@Test
	public void tintableImageViewAppliesTintAndFollowsStatefulList() {
		TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.tint, "#ff0000")
				.build());
		// The tint attribute "#ff0000" becomes Color.RED with SRC_IN; PorterDuffColorFilter
		// compares equal by color and mode.
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());

		// The first state set that matches wins, and the empty set matches any state, so an
		// enabled view gets GREEN and a disabled one falls through to GRAY.
		ColorStateList states = new ColorStateList(
				new int[][]{{android.R.attr.state_enabled}, {}},
				new int[]{Color.GREEN, Color.GRAY});
		view.setTint(states, PorterDuff.Mode.SRC_IN);
		assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());
		// Disabling the view must update the filter at once, since no redraw happens between here
		// and the checks.
		view.setEnabled(false);
		assertNotNull(view.getColorFilter());
		assertEquals(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN), view.getColorFilter());
	}
}
