package com.dalvonix.gfriendnewsongs;

import android.content.Context;

/**
 * The app's name, which the share text uses when it has no track to name.
 */
public final class ThemeHelper {

	private ThemeHelper() {
	}

	/** The string resource id of the app's name. */
	public static int getAppNameId(Context context) {
		return R.string.app_name;
	}

	/** The text of the app-name string that getAppNameId gave. */
	public static String getAppName(Context context, int appNameId) {
		return context.getString(appNameId);
	}
}
