/*
 * Singleton player for video that implements the media player interface and forwards most calls to
 * a current delegate held in mVideoPlayer. setView either creates a StreamingVideoPlayer bound to
 * a VideoView, or releases and drops that player when it is given null. In both cases it then
 * calls switchToStreaming, which makes the streaming player (possibly null) the delegate and hands
 * over an item that the previous delegate was playing. Forwarding methods dereference the delegate
 * directly, so setView with a non-null view has to come before them.
 */
package com.alderix.otg.ui.player.video;

import android.util.Log;
import android.widget.VideoView;

import com.alderix.otg.utils.ext.player.ADATAMediaPlayerInterface;
import com.alderix.otg.utils.ext.player.ADATAMediaPlayerListener;
import com.alderix.otg.utils.ext.player.ADATAMediaPlayerStatus;
import com.alderix.otg.utils.ext.player.StreamingVideoPlayer;
import com.alderix.otg.utils.ext.utils.LogUtil;

import java.util.Queue;

import org.json.JSONObject;

public class ADATAMediaVideoPlayer implements ADATAMediaPlayerInterface {

    /**
     * Created lazily by getInstance and held statically, so the same instance, and the delegate it
     * holds, is shared by every screen that asks for it.
     */
    private static ADATAMediaVideoPlayer mInstance;

    /**
     * Delegate that the interface methods forward to; only switchToStreaming assigns it, so it is
     * either the streaming player or null.
     */
    private ADATAMediaPlayerInterface mVideoPlayer;
    /**
     * At most one streaming player exists at a time; it is reused, not replaced, when setView is
     * called again with a view.
     */
    private StreamingVideoPlayer mStreamingVideoPlayer;

    /**
     * The first call creates the instance and later calls return that same object.
     */
    public static ADATAMediaVideoPlayer getInstance() {
        if (mInstance == null) {
            mInstance = new ADATAMediaVideoPlayer();
        }
        return mInstance;
    }

    public void setView(VideoView videoView) {
        // construct
        if (videoView != null) {
            LogUtil.e("Construct New Video Player");
            // An existing player is kept even if a different VideoView is passed, so it stays
            // bound to the first view until setView(null).
            if (mStreamingVideoPlayer == null)
                mStreamingVideoPlayer = new StreamingVideoPlayer(videoView);
            // Destruct
        } else {
            if (mStreamingVideoPlayer != null) {
                // Released before the reference is dropped so its resources are freed;
                // switchToStreaming below then sets the delegate to null.
                mStreamingVideoPlayer.release();
                mStreamingVideoPlayer = null;
            }
        }
        // Runs in both branches: with a view the delegate becomes the streaming player, and with
        // null it becomes null and nothing is handed over.
        switchToStreaming();
    }

    @Override
    public void release() {
        mVideoPlayer.release();
    }

    @Override
    public void restart() {
        mVideoPlayer.restart();
    }

    @Override
    public void resume() {
        mVideoPlayer.resume();
    }

    @Override
    public void pause() {
        mVideoPlayer.pause();
    }

    @Override
    public void stop() {
        mVideoPlayer.stop();
    }

    @Override
    public void seekTo(int msec) {
        mVideoPlayer.seekTo(msec);
    }

    @Override
    public JSONObject getItem() {
        return mVideoPlayer.getItem();
    }

    @Override
    public boolean isPlaying() {
        return mVideoPlayer.isPlaying();
    }

    @Override
    public boolean isPaused() {
        return mVideoPlayer.isPaused();
    }

    @Override
    public boolean isPreparing() {
        return mVideoPlayer.isPreparing();
    }

    @Override
    public boolean isCompleted() {
        return mVideoPlayer.isCompleted();
    }

    @Override
    public int getVolume() {
        return 0;
    }

    @Override
    public void setVolume(int volume) {
    }

    @Override
    public boolean isLooping() {
        return mVideoPlayer.isLooping();
    }

    @Override
    public void setLooping(boolean loop) {
        mVideoPlayer.setLooping(loop);
    }

    /** Switches to the streaming player, handing over a playing item **/
    public void switchToStreaming() {
        // The previous delegate is kept so its item and looping flag can still be read after the
        // swap.
        ADATAMediaPlayerInterface originalVideoPlayer = mVideoPlayer;
        mVideoPlayer = mStreamingVideoPlayer;
        transferVideoPlayer(originalVideoPlayer);
    }

    /**
     * Only a playing source is carried over, without auto-play, and then stopped. A paused or idle
     * source is left as it is, and so is any source when the switch set no new delegate (setView
     * with null). When old and new are the same object, it is stopped right after being given its
     * own item.
     */
    private void transferVideoPlayer(ADATAMediaPlayerInterface originalVideoPlayer) {
        if (originalVideoPlayer != null && mVideoPlayer != null) {
            if (originalVideoPlayer.isPlaying()) {
                mVideoPlayer.setItem(originalVideoPlayer.getItem(), false);
                mVideoPlayer.setLooping(originalVideoPlayer.isLooping());
                // The source is stopped only after getItem and isLooping have been read from it,
                // so the copied values reflect its playing state.
                originalVideoPlayer.stop();
            } else if (originalVideoPlayer.isPaused()) {
            }
        }

    }

    @Override
    public void getProgress() {
        mVideoPlayer.getProgress();
    }

    @Override
    public void addListener(ADATAMediaPlayerListener listener) {
        mVideoPlayer.addListener(listener);
    }

    @Override
    public void removeListener(ADATAMediaPlayerListener listener) {
        mVideoPlayer.removeListener(listener);
    }

    @Override
    public void setItem(JSONObject source, boolean autoPlay) {
        Log.d("TAG", "item:" + source.toString() + autoPlay);
        mVideoPlayer.setItem(source, autoPlay);
    }

    @Override
    public ADATAMediaPlayerStatus getStatus() {
        return mVideoPlayer.getStatus();
    }

    @Override
    public Queue<ADATAMediaPlayerListener> getListener() {
        return mVideoPlayer.getListener();
    }
}
