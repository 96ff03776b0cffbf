/*
 * Repeat modes, saved by ordinal, so the constant order matters.
 */
package com.alderix.otg.utils.ext.player;

public enum ADATAMusicPlayerLoopMode {
	NO_LOOP,
	SINGLE_SONG,
	SINGLE_ALBUM,
	ALL_LOOP
}
