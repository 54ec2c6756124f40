package com.dalvonix.gfriendnewsongs;

/**
 * The app's resource arrays that the custom views read, under one name.
 */
public final class AppResources {

	private AppResources() {
	}

	/** The attribute arrays of the custom views' styleables (see res/values/attrs.xml). */
	public static final class AppStyleables {
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
		public static final int[] SlidingPanel = R.styleable.SlidingPanel;
		public static final int[] TintableImageView = R.styleable.TintableImageView;

		private AppStyleables() {
		}
	}
}
