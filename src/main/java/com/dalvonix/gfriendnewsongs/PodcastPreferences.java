package com.dalvonix.gfriendnewsongs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The stored player type; STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
