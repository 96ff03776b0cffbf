/*
 * States a player reports from getStatus, from INIT through playback to COMPLETED or ERROR.
 */
package com.alderix.otg.utils.ext.player;

public enum ADATAMediaPlayerStatus {
    INIT,
    LOADED,
    PREPARING,
    PREPARED,
    PLAYING,
    PAUSED,
    COMPLETED,
    ERROR
}
