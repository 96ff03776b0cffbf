/*
 * Callbacks that a player sends to its registered listeners for state changes, progress, volume,
 * completion, teardown and errors.
 */
package com.alderix.otg.utils.ext.player;

public interface ADATAMediaPlayerListener {
    public void onPlayerUpdate();
    public void onPlayerDestroy();
    public void onPlayerComplete();
    public void onProgress(int duration, int currentProgress, int bufferProgress);
    public void onError(ADATAMediaPlayerError error, String message);
    public void onVolume(int volume, int maxVolume);
}
