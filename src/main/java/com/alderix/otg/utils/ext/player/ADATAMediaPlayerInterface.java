/*
 * Contract for a player that works on one item at a time: setItem supplies a JSON description and
 * whether the media is local, the transport methods act on it, and state is read through the
 * is-queries or getStatus.
 */
package com.alderix.otg.utils.ext.player;

import java.util.Queue;

import org.json.JSONObject;

public interface ADATAMediaPlayerInterface {
    public boolean isPlaying();
    public boolean isPaused();
    public boolean isCompleted();
    public boolean isPreparing();
    public boolean isLooping();

    public void setVolume(int volume);
    public int getVolume();

    public ADATAMediaPlayerStatus getStatus();
    public void getProgress();

    public void setItem(JSONObject item, boolean localMedia);
    public JSONObject getItem();

    public void resume();
    public void pause();
    public void restart();
    public void stop();
    /**
     * Target position is in milliseconds.
     */
    public void seekTo(int msec);
    public void release();

    public void setLooping(boolean loop);

    public void addListener(ADATAMediaPlayerListener listener);
    public void removeListener(ADATAMediaPlayerListener listener);
    public Queue<ADATAMediaPlayerListener> getListener();
}
