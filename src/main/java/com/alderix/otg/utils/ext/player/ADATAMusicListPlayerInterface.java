/*
 * Declares a playlist player on top of a single-item media player: a JSONArray of entries
 * addressed by integer index, previous and next navigation, loop and random modes, and a JSON
 * snapshot through getContent and setContent.
 */
package com.alderix.otg.utils.ext.player;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ADATAMusicListPlayerInterface extends ADATAMediaPlayerInterface {
    /**
     * The player that loads and plays one entry at a time; playback calls are passed to it.
     */
    ADATAMediaPlayerInterface getMusicPlayer();

    void setLoopMode(ADATAMusicPlayerLoopMode loopMode);

    void setList(JSONArray list, int item, boolean autoplay);
    int addItem(JSONObject song);

    boolean hasPreviousSong();
    boolean hasNextSong();

    boolean jumpToItem(int sn, boolean autoplay);
    boolean playPreviousSong();
    boolean playNextSong();

    void toggleRandomMode();
    void toggleLoopMode();

    JSONObject getContent();
    void setContent(JSONObject content);

    JSONArray getList();
    JSONObject getItem(int sn);
    int getItemSn();


    boolean isInAlbumLoopMode();
    boolean isInAllLoopMode();
    boolean isInNoLoopMode();
    boolean isInRandomMode();
    boolean isInSingleLoopMode();

    ADATAMusicPlayerLoopMode getLoopMode();
}
