package com.dalvonix.gfriendnewsongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows no ad and hides the ad area.
 */
public final class AdHelper {

	private AdHelper() {
	}

	/** Hides the screen's ad area; the layout may be null. */
	public static void setupAds(Activity activity, LinearLayout adLayout) {
		if (adLayout != null)
			adLayout.setVisibility(View.GONE);
	}

	/** Nothing to refresh without an ad service. */
	public static void refreshAds() {
	}
}
