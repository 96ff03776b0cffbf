/*
 * Plays one JSON-described music item with an Android MediaPlayer, posting each state change to a
 * Handler so reset, item swap, start and stop run in the order they were posted. setItem queues a
 * reset, the item swap and, when asked, a start; the prepared callback then starts playback and
 * sets the status to PLAYING. stop resets, releases and rebuilds the MediaPlayer and Handler
 * through init. The status, player, item and listeners are fields of StreamingMusicPlayer, and
 * each change is reported through notifyPlayerUpdate.
 */
package com.alderix.otg.ui.player.ADATAmusic;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;

import com.alderix.otg.utils.ext.player.ADATAMediaPlayerError;
import com.alderix.otg.utils.ext.player.ADATAMediaPlayerStatus;
import com.alderix.otg.utils.ext.player.StreamingMusicPlayer;

import org.json.JSONObject;

public class ADATAStreamingMusicPlayer extends StreamingMusicPlayer {

	private static final String TAG = "ADATAStreamingMusicPlayer";

	private OnCompletionListener onMediaPlayerComplete = new OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			notifyComplete();
		}
	};

	private OnErrorListener onMediaPlayerError = new OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returns true only when listeners exist; a false return makes MediaPlayer also call
			// the completion listener.
			boolean handled = false;
			if (mListeners != null) {
				notifyError(ADATAMediaPlayerError.ERROR_MEDIA_PLAYER, ""+what);
				handled = true;
			}
			return handled;
		}
	};

	private OnPreparedListener onMediaPlayerPrepared = new OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mStatus = ADATAMediaPlayerStatus.PLAYING;
			mMediaPlayer.start();
			notifyPlayerUpdate();
		}
	};

	private Runnable resetPlayer = new Runnable() {

		@Override
		public void run() {
			// The looping flag is saved before reset and set again afterwards, so it survives the
			// reset.
			boolean isLooping = mMediaPlayer.isLooping();
			mMediaPlayer.reset();
			mMediaPlayer.setLooping(isLooping);
		}
	};

	/**
	 * The player is released at the end and a new one made, so this instance can play again.
	 */
	private Runnable stopPlayer = new Runnable() {

		@Override
		public void run() {
			resetPlayer.run();
			mStatus = ADATAMediaPlayerStatus.INIT;
			notifyPlayerUpdate();
			// init then makes a new Handler, bound to the thread running this task, which is the
			// old handler's thread.
			release();
			init();
		}
	};

	public ADATAStreamingMusicPlayer() {
		init();
	}

	private void init() {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnErrorListener(onMediaPlayerError);
		mMediaPlayer.setOnPreparedListener(onMediaPlayerPrepared);
		mMediaPlayer.setOnCompletionListener(onMediaPlayerComplete);

		mMediaPlayerHandler = new Handler();

		mStatus = ADATAMediaPlayerStatus.INIT;
	}

	@Override
	public void stop() {
		// Posted rather than run directly, so it follows any reset, item swap or start already
		// queued.
		mMediaPlayerHandler.post(stopPlayer);
	}

	@Override
	public void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	public void setItem(final JSONObject item, final boolean play) {

		// Run on the caller's thread, so the posts of successive calls queue in call order.
		(new Runnable() {
			public void run() {
				// Always remove pending updates
				mMediaPlayerHandler.removeCallbacks(startPlayer);
				mMediaPlayerHandler.post(resetPlayer);
				mMediaPlayerHandler.post(new SetSong(item, play));
				if (play) {
					mMediaPlayerHandler.post(startPlayer);
				} else {
					// When not playing, listeners are notified from the caller's thread, before
					// SetSong has swapped the item.
					notifyPlayerUpdate();
				}
			}
		}).run();
	}

	/**
	 * Resets the player again on the handler thread, then swaps in the new item and leaves the
	 * status at INIT; within this class only the prepared callback sets PLAYING.
	 */
	private class SetSong implements Runnable {
		JSONObject rItem;
		boolean rPlay;

		public SetSong(JSONObject item, boolean play) {
			rItem = item;
			rPlay = play;
		}

		@Override
		public void run() {
			mStatus = ADATAMediaPlayerStatus.INIT;
			resetPlayer.run();

			mItem = rItem;
			notifyPlayerUpdate();
		}
	};

}
