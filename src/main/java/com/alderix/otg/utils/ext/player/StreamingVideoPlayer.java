/*
 * Offers the same listener and status interface as the music player, but drives a caller-supplied
 * VideoView. Control calls post Runnables to a Handler on the constructing thread, so they run in
 * the order they were posted. startPlayer gives the VideoView the item's "uri" path and calls
 * start. The VideoView prepares the stream itself, and its prepared, error and completion
 * callbacks update mStatus and notify listeners. A reset here is VideoView.stopPlayback.
 */
package com.alderix.otg.utils.ext.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.VideoView;

import com.alderix.otg.utils.ext.utils.LogUtil;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class StreamingVideoPlayer implements ADATAMediaPlayerInterface {

	/**
	 * Supplied by the caller and used for all playback and position queries. Its prepared, error
	 * and completion listeners are replaced in init.
	 */
	private VideoView mVideoView;
	/**
	 * Posts run on the Looper of the thread that built this player, normally the UI thread that
	 * owns the VideoView.
	 */
	private Handler mMediaPlayerHandler;
	
	protected Queue<ADATAMediaPlayerListener> mListeners = new ConcurrentLinkedQueue<ADATAMediaPlayerListener>();
	
	private JSONObject mItem;
	private ADATAMediaPlayerStatus mStatus;
	
	public StreamingVideoPlayer(VideoView videoView) {
		mVideoView = videoView;
		init();
	}
	
	/**
	 * The Context is not stored, so both constructors build the same player.
	 */
	public StreamingVideoPlayer(VideoView videoView, Context ctx) {
		mVideoView = videoView;
		init();
	}
	
	private void init() {
		LogUtil.e("init");
		
		mVideoView.setOnErrorListener(onMediaPlayerError);
		mVideoView.setOnPreparedListener(onMediaPlayerPrepared);
		mVideoView.setOnCompletionListener(onMediaPlayerComplete);
		
		mMediaPlayerHandler = new Handler();
		mStatus = ADATAMediaPlayerStatus.INIT;
	}
	
	@Override
	public void release () {
	}
	
	@Override
	public Queue<ADATAMediaPlayerListener> getListener() {
		return mListeners;
	}
	
	@Override
	public void addListener(ADATAMediaPlayerListener listener) {
		mListeners.add(listener);
	}
	
	@Override
	public void removeListener(ADATAMediaPlayerListener listener) {
		mListeners.remove(listener);
	}
	
	@Override
	public void setItem(final JSONObject item, final boolean play) {
		// Drops a start that is still pending, so an earlier item queued to play cannot begin
		// after the new one is set.
		mMediaPlayerHandler.removeCallbacks(startPlayer);
		
		mMediaPlayerHandler.post(resetPlayer);
		// Unlike the music player, nothing is sent to listeners here when play is false. They hear
		// of the new item only when SetItem runs on the handler.
		mMediaPlayerHandler.post(new SetItem(item, play));
		// Starts only when play is set. SetItem keeps only the item.
		if(play)
			mMediaPlayerHandler.post(startPlayer);
	}
	
	@Override
	public void restart() {
		// stopPlayback releases the current stream, and startPlayer then sets the same path again,
		// so playback starts over from the beginning.
		mMediaPlayerHandler.post(resetPlayer);
		mMediaPlayerHandler.post(startPlayer);
	}
	
	@Override
	public void resume() {
		mMediaPlayerHandler.post(resumePlayer);
	}

	@Override
	public void pause() {
		mMediaPlayerHandler.post(pausePlayer);
	}
	
	@Override
	public void stop() {
		mMediaPlayerHandler.post(stopPlayer);
	}
	
	@Override
	public void seekTo(int msec) {
		mMediaPlayerHandler.post(new PlayerSeekTo(msec));
	}

	@Override
	public JSONObject getItem() {
		return mItem;
	}

	@Override
	public boolean isPlaying() {
		return mStatus == ADATAMediaPlayerStatus.PLAYING;
	}

	@Override
	public boolean isPaused() {
		return mStatus == ADATAMediaPlayerStatus.PAUSED;
	}

	@Override
	public boolean isPreparing() {
		return mStatus == ADATAMediaPlayerStatus.PREPARING;
	}
	
	@Override
	public boolean isCompleted() {
		return mStatus == ADATAMediaPlayerStatus.COMPLETED;
	}
	
	private int _getDuration() {
		if(isPlaying() || isPaused()) {
			// Milliseconds, as VideoView gives them and StreamingMusicPlayer reports, so a listener
			// can hand a position back to seekTo.
			return mVideoView.getDuration();
		}
		return -1;
	}

	private int _getProgress() {
		if(isPlaying() || isPaused()) {
			// Same milliseconds unit as the duration. It returns -1 unless the status is PLAYING or
			// PAUSED.
			return mVideoView.getCurrentPosition();
		}
		return -1;
	}
	
	@Override
	public int getVolume() {
		return 0;
	}
	
	@Override
	public void setVolume(int vol) {
	}
	
	@Override
	public ADATAMediaPlayerStatus getStatus() {
		return mStatus;
	}
	
	@Override
	public void getProgress() {
		if(null != mListeners) {
			for(ADATAMediaPlayerListener listener : mListeners) {
				// Every listener gets position, duration and duration again, each -1 unless
				// playing or paused. Playing at 5000 of 60000 ms gives onProgress(5000, 60000,
				// 60000).
				listener.onProgress(_getProgress(), _getDuration(), _getDuration());
			}
		}
	}
	
	protected void notifyPlayerUpdate() {
		if(null != mListeners) {
			for(ADATAMediaPlayerListener listener : mListeners) {
				listener.onPlayerUpdate();
			}
		}
	}
	
	protected void notifyComplete() {
		mStatus = ADATAMediaPlayerStatus.COMPLETED;
		if(null != mListeners) {
			for(ADATAMediaPlayerListener listener : mListeners) {
				listener.onPlayerComplete();
			}
		}
	}
	
	protected void notifyError(ADATAMediaPlayerError errorCode, String message) {
		mStatus = ADATAMediaPlayerStatus.ERROR;
		if(null != mListeners) {
			for(ADATAMediaPlayerListener listener : mListeners) {
				listener.onError(errorCode, message);
			}
		}		
	}

	/** callback **/
	private MediaPlayer.OnErrorListener onMediaPlayerError = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning true keeps VideoView from showing its own error dialog and from calling
			// the completion listener afterwards.
			if (mListeners != null) {
				notifyError(ADATAMediaPlayerError.ERROR_MEDIA_PLAYER, Integer.toString(what));
				return true;
			}
			return false;
		}
	};
	
	private MediaPlayer.OnPreparedListener onMediaPlayerPrepared = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mStatus = ADATAMediaPlayerStatus.PLAYING;
			notifyPlayerUpdate();
		}
	};
	
	private MediaPlayer.OnCompletionListener onMediaPlayerComplete = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			notifyComplete();
		}
	};
	
	/** player thread **/
	private Runnable resetPlayer = new Runnable() {
		@Override
		public void run() {
			// Unlike the music player's reset, no looping flag is carried over. Looping is not
			// kept for video.
			mVideoView.stopPlayback();
		}
	};

	@SuppressLint("NewApi")
	private Runnable startPlayer = new Runnable() {
		@Override
		public void run() {
			// Nothing to start before an item is set.
			if(null == mItem)
				return;
			// Listeners hear of PREPARING before the path is set, whereas the music player
			// notifies only after prepareAsync.
			mStatus = ADATAMediaPlayerStatus.PREPARING;
			notifyPlayerUpdate();
			try {
				String path = mItem.optString("uri");
				LogUtil.e("setDataSource " + path);
				// setVideoPath opens the source asynchronously, so start here only asks for
				// playback once it is ready. onPrepared then moves the status to PLAYING.
				mVideoView.setVideoPath(path);
				mVideoView.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	};
	
	private Runnable resumePlayer = new Runnable() {
		@Override
		public void run() {
			// VideoView.start runs before the status changes, the reverse of the music player's
			// order. PLAYING is set whatever the earlier status was.
			mVideoView.start();
			mStatus = ADATAMediaPlayerStatus.PLAYING;
			notifyPlayerUpdate();
		}
	};
	
	private Runnable stopPlayer = new Runnable() {
		@Override
		public void run() {
			// stopPlayback, followed by INIT, leaves mItem in place, so restart can open the same
			// item again.
			resetPlayer.run();
			mStatus = ADATAMediaPlayerStatus.INIT;
			notifyPlayerUpdate();
		}
	};
	
	private Runnable pausePlayer = new Runnable() {
		@Override
		public void run() {
			mVideoView.pause();
			mStatus = ADATAMediaPlayerStatus.PAUSED;
			notifyPlayerUpdate();
		}
	};
	
	/**
	 * Always reports false, and setLooping ignores its argument.
	 */
	@Override
	public boolean isLooping() {
		return false;
	}
	
	@Override
	public void setLooping(boolean isLooping) {
	}

	private class PlayerSeekTo implements Runnable {
		
		private int mPosition;
		
		public PlayerSeekTo(int position) {
			mPosition = position;
		}

		@Override
		public void run() {
			// The position is in milliseconds, the same unit as _getProgress, so a reported
			// position can be passed back unchanged.
			mVideoView.seekTo(mPosition);
			notifyPlayerUpdate();
		}		
	}
	
	/**
	 * Takes the play flag but does not keep it. Whether playback starts depends only on setItem
	 * posting startPlayer.
	 */
	private class SetItem implements Runnable {
		
		JSONObject rItem;
		
		public SetItem (JSONObject item, boolean play) {
			rItem = item;
		}
		
		@Override
		public void run() {
			mStatus = ADATAMediaPlayerStatus.INIT;
			
			resetPlayer.run();
			
			mItem = rItem;
			
			notifyPlayerUpdate();
		}
	}
}
