/*
 * Track order modes; a missing saved value restores SEQUENTIAL.
 */
package com.alderix.otg.utils.ext.player;

public enum ADATAMusicPlayerRandomMode {
	SEQUENTIAL,
	RANDOM
}
