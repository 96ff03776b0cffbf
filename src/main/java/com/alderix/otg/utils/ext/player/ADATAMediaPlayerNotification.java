/*
 * Playback display that takes title, artist, duration and progress values and is shown or hidden
 * on demand.
 */
package com.alderix.otg.utils.ext.player;

public interface ADATAMediaPlayerNotification {
    public void setTitle(String title);
    public void setArtist(String artist);
    public void setDuration(int duration);
    public void setProgress(int progress);
    public void show();
    public void hide();
}
