/*
 * Runs a playlist as an Android service on top of a media player that subclasses supply through
 * getMusicPlayer. The playlist is a JSONArray with mItemSn as the current index. jumpToItem loads
 * an entry into the player, and playNextSong and playPreviousSong choose the next index from the
 * loop and random modes. The service registers itself as a player listener in onCreate, so
 * onPlayerComplete drives automatic advance, and it forwards volume and destroy events to the
 * other listeners. Most playback calls pass straight to the player and do nothing when it is null,
 * while getContent and setContent save and restore the list, index and modes as JSON.
 */
package com.alderix.otg.utils.ext.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alderix.otg.utils.ext.utils.LogUtil;

import java.util.Queue;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ADATAMusicListPlayer extends Service implements ADATAMusicListPlayerInterface, ADATAMediaPlayerListener {
    private static final String KEY_PLAY_LIST = "playlist";
    private static final String KEY_PLAY_ITEM = "playitem";
    private static final String KEY_RANDOM_MODE = "random";
    private static final String KEY_LOOP_MODE = "loop";


    /**
     * Index of the current entry in mList, used by the navigation methods to pick the next index.
     */
    private int mItemSn;
    private JSONArray mList = new JSONArray();
    /**
     * Starts as SINGLE_ALBUM, but setContent restores NO_LOOP when the saved value is missing.
     */
    private ADATAMusicPlayerLoopMode mLoopMode = ADATAMusicPlayerLoopMode.SINGLE_ALBUM;
    private ADATAMusicPlayerRandomMode mRandomMode = ADATAMusicPlayerRandomMode.SEQUENTIAL;

    /**
     * Used only for the random-mode picks in playNextSong and playPreviousSong.
     */
    private Random mRandom = new Random();

    @Override
    public void onVolume(int current, int maximum) {
        // This listener queue includes this service itself, because onCreate registers it, so it
        // is skipped.
        Queue<ADATAMediaPlayerListener> listener = getMusicPlayer().getListener();
        if (listener != null) {
            for (ADATAMediaPlayerListener l : listener) {
                if (l != this) {
                    l.onVolume(current, maximum);
                }
            }
        }
    }

    @Override
    public void onPlayerDestroy() {
        notifyDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here is what routes completion events to onPlayerComplete; the self-checks
        // in onVolume and notifyDestroy exist because of it.
        getMusicPlayer().addListener(this);
    }

    @Override
    public void setItem(JSONObject item, boolean autoplay) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public void onDestroy() {
        // A null player makes this call throw; the exception is dropped so shutdown still reaches
        // release.
        try {
            getMusicPlayer().removeListener(this);
        } catch (NullPointerException ex) {
        }
        release();
        super.onDestroy();
    }

    @Override
    public void release() {
        if (getMusicPlayer() != null) {
            getMusicPlayer().release();
            notifyDestroy();
        }
    }


    @Override
    public Queue<ADATAMediaPlayerListener> getListener() {
        ADATAMediaPlayerInterface player = getMusicPlayer();
        return player != null ? player.getListener() : null;
    }

    @Override
    public void addListener(ADATAMediaPlayerListener l) {
        ADATAMediaPlayerInterface player = getMusicPlayer();
        if (player != null) {
            player.addListener(l);
        }
    }

    @Override
    public void removeListener(ADATAMediaPlayerListener l) {
        ADATAMediaPlayerInterface player = getMusicPlayer();
        if (player != null) {
            player.removeListener(l);
        }
    }

    @Override
    public int addItem(JSONObject item) {
        // The new item's index equals the old length: a list of three entries returns 3.
        int sn = mList.length();
        mList.put(item);
        return sn;
    }

    @Override
    public JSONObject getItem(int sn) {
        JSONObject item = null;
        try {
            // An index out of range or an entry that is not an object throws here, which yields
            // null.
            item = mList.getJSONObject(sn);
        } catch (JSONException e) {
        }
        return item;
    }

    @Override
    public JSONObject getItem() {
        JSONObject item = null;
        try {
            // Asks the player for its loaded item rather than reading mList, and returns null when
            // there is no player.
            item = getMusicPlayer().getItem();
        } catch (NullPointerException e) {
        }
        return item;

    }

    @Override
    public boolean jumpToItem(int sn, boolean autoplay) {
        boolean success = false;
        // An empty list fails without touching mItemSn.
        if (mList.length() >= 1) {
            // Stored before the lookup, so the index changes even when loading fails.
            mItemSn = sn;
            try {
                JSONObject item = mList.getJSONObject(sn);
                // With autoplay false the entry is loaded without starting playback; setContent
                // passes false here.
                getMusicPlayer().setItem(item, autoplay);
                success = true;
            } catch (JSONException e) {
            }
        }
        return success;
    }


    @Override
    public void restart() {
        ADATAMediaPlayerInterface player = getMusicPlayer();
        if (player != null) {
            player.restart();
        }
    }

    @Override
    public void resume() {
        ADATAMediaPlayerInterface player = getMusicPlayer();
        if (player != null) {
            player.resume();
        }
    }

    @Override
    public void pause() {
        ADATAMediaPlayerInterface player = getMusicPlayer();
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void stop() {
        ADATAMediaPlayerInterface player = getMusicPlayer();
        if (player != null) {
            player.stop();
        }
    }

    @Override
    public void seekTo(int position) {
        ADATAMediaPlayerInterface player = getMusicPlayer();
        if (player != null) {
            player.seekTo(position);
        }
    }

    @Override
    public ADATAMediaPlayerStatus getStatus() {
        ADATAMediaPlayerInterface player = getMusicPlayer();
        return player != null ? player.getStatus() : null;
    }

    @Override
    public boolean isPlaying() {
        ADATAMediaPlayerInterface player = getMusicPlayer();
        return player != null ? player.isPlaying() : false;
    }

    @Override
    public boolean isPaused() {
        ADATAMediaPlayerInterface player = getMusicPlayer();
        return player != null ? player.isPaused() : false;
    }

    @Override
    public boolean isPreparing() {
        ADATAMediaPlayerInterface player = getMusicPlayer();
        return player != null ? player.isPreparing() : false;
    }

    @Override
    public boolean isCompleted() {
        ADATAMediaPlayerInterface player = getMusicPlayer();
        return player != null ? player.isCompleted() : false;
    }

    @Override
    public void getProgress() {
        ADATAMediaPlayerInterface player = getMusicPlayer();
        if (player != null) {
            player.getProgress();
        }
    }

    @Override
    public int getVolume() {
        ADATAMediaPlayerInterface player = getMusicPlayer();
        return player != null ? player.getVolume() : 0;
    }

    @Override
    public void setVolume(int level) {
        ADATAMediaPlayerInterface player = getMusicPlayer();
        if (player != null) {
            player.setVolume(level);
        }
    }

    @Override
    public void setList(JSONArray list, int first, boolean autoplay) {
        // Keeps the caller's array itself, so later changes to that array change the playlist.
        mList = list;
        mItemSn = first;
        jumpToItem(mItemSn, autoplay);
    }

    @Override
    public boolean hasPreviousSong() {
        // Random mode and every loop mode except NO_LOOP allow a step back; in NO_LOOP only an
        // index above 0 does.
        return isInRandomMode() || !isInNoLoopMode() || (mItemSn > 0);
    }

    @Override
    public boolean hasNextSong() {
        // In NO_LOOP only an index before the last one has a successor.
        return isInRandomMode() || !isInNoLoopMode() || (mItemSn < mList.length() - 1);
    }


    @Override
    public boolean playPreviousSong() {
        boolean success = false;
        if (mList.length() >= 1) {
            if (hasPreviousSong()) {
                int nextSn;
                if (isInRandomMode()) {
                    // A single-entry list has no other index to choose, so entry 0 is replayed.
                    if (mList.length() - 1 <= 0) {
                        nextSn = 0;
                    } else {
                        // pick a random index, stepping past the current one
                        nextSn = mRandom.nextInt(mList.length() - 1);
                        // nextInt gives 0 to length-2, and shifting draws at or above the current
                        // index covers every other index: with 5 entries and current 2, a draw of
                        // 2 becomes 3 and a draw of 1 stays 1.
                        if (nextSn >= mItemSn) {
                            nextSn = nextSn + 1;
                        }
                    }
                } else if (isInAlbumLoopMode()) {
                    // Only SINGLE_ALBUM wraps from the first entry to the last.
                    if (mItemSn == 0) {
                        nextSn = mList.length() - 1;
                    } else {
                        nextSn = mItemSn - 1;
                    }
                } else {
                    // NO_LOOP, SINGLE_SONG and ALL_LOOP step back without wrapping; from index 0
                    // this gives -1, which jumpToItem rejects, so playback stops below.
                    nextSn = mItemSn - 1;
                }
                success = jumpToItem(nextSn, true);
                if (success) {
                    return success;
                } else {
                    // Keeps the failed index as current before playback is stopped.
                    mItemSn = nextSn;
                }
            }
            // Reached when there is no previous entry or loading failed.
            stop();
        }
        return success;
    }

    @Override
    public boolean playNextSong() {
        boolean success = false;
        if (mList.length() >= 1) {
            if (hasNextSong()) {
                int nextSn;
                if (isInRandomMode()) {
                    if (mList.length() - 1 <= 0) {
                        nextSn = 0;
                    } else {
                        // pick a random index, stepping past the current one
                        nextSn = mRandom.nextInt(mList.length() - 1);
                        // Same shift as in playPreviousSong, so a random next never repeats the
                        // current entry while the list has two or more.
                        if (nextSn >= mItemSn) {
                            nextSn = nextSn + 1;
                        }
                    }
                } else if (isInAlbumLoopMode()) {
                    // Only SINGLE_ALBUM wraps from the last entry back to 0; the other modes step
                    // forward and fail past the end.
                    if (mItemSn == mList.length() - 1) {
                        nextSn = 0;
                    } else {
                        nextSn = mItemSn + 1;
                    }
                } else {
                    nextSn = mItemSn + 1;
                }
                success = jumpToItem(nextSn, true);
                if (success) {
                    return success;
                } else {
                    mItemSn = nextSn;
                }
            }
            // Reached when there is no next entry or loading failed.
            stop();
        }
        return success;
    }

    @Override
    public void toggleRandomMode() {
        if (isInRandomMode()) {
            mRandomMode = ADATAMusicPlayerRandomMode.SEQUENTIAL;
            // Leaving random mode turns the player's looping back on only for SINGLE_SONG;
            // entering random mode turns it off.
            if (mLoopMode == ADATAMusicPlayerLoopMode.SINGLE_SONG) {
                getMusicPlayer().setLooping(true);
            }
        } else {
            mRandomMode = ADATAMusicPlayerRandomMode.RANDOM;
            getMusicPlayer().setLooping(false);
        }
        notifyPlayerUpdate();
    }

    @Override
    public void toggleLoopMode() {
        // The mode is set before the player is read, so with no player it still changes and the
        // thrown exception is dropped.
        try {
            // The cycle pairs NO_LOOP with SINGLE_ALBUM; ALL_LOOP moves to SINGLE_SONG, and
            // SINGLE_SONG falls to default and stays.
            switch (mLoopMode) {
                case NO_LOOP:
                    setLoopMode(ADATAMusicPlayerLoopMode.SINGLE_ALBUM);
                    getMusicPlayer().setLooping(false);
                    break;
                case SINGLE_ALBUM:
                    setLoopMode(ADATAMusicPlayerLoopMode.NO_LOOP);
                    getMusicPlayer().setLooping(false);
                    break;
                case ALL_LOOP:
                    setLoopMode(ADATAMusicPlayerLoopMode.SINGLE_SONG);
                    getMusicPlayer().setLooping(true);
                    break;
                default:
                    break;
            }
        } catch (NullPointerException ex) {
        }
        // Listeners are told even when no mode changed.
        notifyPlayerUpdate();
    }

    @Override
    public JSONArray getList() {
        return mList;
    }

    @Override
    public int getItemSn() {
        return mItemSn;
    }

    @Override
    public boolean isInNoLoopMode() {
        return mLoopMode == ADATAMusicPlayerLoopMode.NO_LOOP;
    }

    @Override
    public boolean isInSingleLoopMode() {
        return mLoopMode == ADATAMusicPlayerLoopMode.SINGLE_SONG;
    }

    @Override
    public boolean isInAlbumLoopMode() {
        return mLoopMode == ADATAMusicPlayerLoopMode.SINGLE_ALBUM;
    }

    @Override
    public boolean isInAllLoopMode() {
        return mLoopMode == ADATAMusicPlayerLoopMode.ALL_LOOP;
    }

    @Override
    public boolean isInRandomMode() {
        return mRandomMode == ADATAMusicPlayerRandomMode.RANDOM;
    }

    @Override
    public ADATAMusicPlayerLoopMode getLoopMode() {
        return mLoopMode;
    }

    @Override
    public void setLoopMode(ADATAMusicPlayerLoopMode loopMode) {
        mLoopMode = loopMode;
    }

    protected void notifyPlayerUpdate() {
        ADATAMediaPlayerInterface player = getMusicPlayer();
        if (player != null) {
            Queue<ADATAMediaPlayerListener> listener = player.getListener();
            if (listener != null) {
                for (ADATAMediaPlayerListener l : listener) {
                    // This service is among the listeners, and its onPlayerUpdate is empty here.
                    l.onPlayerUpdate();
                }
            }
        }
    }

    protected void notifyDestroy() {
        ADATAMediaPlayerInterface player = getMusicPlayer();
        if (player != null) {
            Queue<ADATAMediaPlayerListener> listener = player.getListener();
            if (listener != null) {
                for (ADATAMediaPlayerListener l : listener) {
                    // This service is among the listeners; its onPlayerDestroy comes back here.
                    if (l != this) {
                        l.onPlayerDestroy();
                    }
                }
            }
        }
    }

    @Override
    public boolean isLooping() {
        return getMusicPlayer().isLooping();
    }

    @Override
    public void setLooping(boolean looping) {
        getMusicPlayer().setLooping(looping);
    }

    @Override
    public JSONObject getContent() {
        JSONObject content = new JSONObject();
        try {
            if (mList != null) {
                content.put(KEY_PLAY_LIST, mList);
                content.put(KEY_PLAY_ITEM, mItemSn);
            }
            // Modes are saved by ordinal, so reordering either enum changes what saved content
            // means.
            content.put(KEY_RANDOM_MODE, mRandomMode.ordinal());
            content.put(KEY_LOOP_MODE, mLoopMode.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
            // A put failure returns null instead of partial content.
            content = null;
        }
        return content;
    }

    @Override
    public void setContent(JSONObject content) {
        if (content != null) {
            JSONArray list = content.optJSONArray(KEY_PLAY_LIST);
            if (list != null) {
                int item = content.optInt(KEY_PLAY_ITEM, 0);
                // Loads the saved entry into the player without playing it.
                setList(list, item, false);
            }
            int rmode = content.optInt(KEY_RANDOM_MODE, 0);
            // A missing key gives 0, which is SEQUENTIAL here and NO_LOOP below; an ordinal beyond
            // the enum throws.
            mRandomMode = ADATAMusicPlayerRandomMode.values()[rmode];
            int lmode = content.optInt(KEY_LOOP_MODE, 0);
            // Modes are assigned directly, so unlike the toggle methods this does not update the
            // player's looping flag.
            mLoopMode = ADATAMusicPlayerLoopMode.values()[lmode];
        }
    }

    @Override
    public void onProgress(int current, int secondary, int maximum) {

    }

    @Override
    public void onPlayerComplete() {
        // SINGLE_SONG replays through the player even in random mode; other modes advance only
        // while hasNextSong allows, so NO_LOOP stops at the last entry.
        if (isInSingleLoopMode()) {
            LogUtil.e("onPlayerComplete", "restart");
            getMusicPlayer().restart();
        } else if (hasNextSong()) {
            LogUtil.e("onPlayerComplete", "next");
            playNextSong();
        } else {
            LogUtil.e("onPlayerComplete", "no next");
        }
    }

    @Override
    public void onPlayerUpdate() {
    }

    @Override
    public void onError(ADATAMediaPlayerError error, String extra) {
    }

}
