package com.dalvonix.gfriendnewsongs;

/**
 * How the player takes a track; the screens always stream.
 */
public enum PlayerType {
	STREAM
}
