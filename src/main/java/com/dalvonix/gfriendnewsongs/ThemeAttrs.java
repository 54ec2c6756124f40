package com.dalvonix.gfriendnewsongs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from themes: the screens colour their controls from the theme that the
 * toolbar_theme attribute names.
 */
public final class ThemeAttrs {

	private ThemeAttrs() {
	}

	/** The resource id that a theme attribute refers to, or 0 when the theme does not set it. */
	public static int getResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	/** A theme built from a style resource. */
	public static Resources.Theme getTheme(Context context, int styleRes) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(styleRes, true);
		return theme;
	}

	/** The theme's primary text colour; white when it has none. */
	public static int getPrimaryTextColor(Resources.Theme theme) {
		return readColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/** The theme's secondary text colour, or the fallback when it has none. */
	public static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
		return readColor(theme, android.R.attr.textColorSecondary, fallback);
	}

	private static int readColor(Resources.Theme theme, int attr, int fallback) {
		TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
		int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}
}
