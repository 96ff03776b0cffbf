/*
 * Plays one item at a time through an Android MediaPlayer, where the item's "uri" field holds a
 * local path or an http URL. Public control calls do not touch the player. They post Runnables to
 * a Handler on the constructing thread, so reset, set item, start, pause and seek run there in the
 * order they were posted. mStatus follows those steps and the MediaPlayer callbacks, and each
 * change is pushed to the queued listeners. startPlayer sets the data source, adding a Basic auth
 * header when the URL carries credentials and a Context was given, then prepares asynchronously.
 * onPrepared begins playback.
 */
package com.alderix.otg.utils.ext.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.webkit.URLUtil;

import com.alderix.otg.utils.ext.utils.UrlUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * http streaming media player
 */
public class StreamingMusicPlayer implements ADATAMediaPlayerInterface {

	/**
	 * Used only by the Basic auth branch of startPlayer. With the no-argument constructor it stays
	 * null, and an http URL with credentials is passed to setDataSource as it is.
	 */
	private Context mContext = null;
	protected MediaPlayer mMediaPlayer;
	/**
	 * Created in init without a Looper argument, so it runs posts on the Looper of the thread that
	 * builds the player; that thread must have a Looper, or the Handler constructor throws.
	 */
	protected Handler mMediaPlayerHandler;
	
	/**
	 * A ConcurrentLinkedQueue lets a listener add or remove itself from inside a callback while a
	 * notify loop is iterating, without a ConcurrentModificationException.
	 */
	protected Queue<ADATAMediaPlayerListener> mListeners = new ConcurrentLinkedQueue<ADATAMediaPlayerListener>();
	
	protected JSONObject mItem;
	/**
	 * The is* methods read this value, and so do _getDuration and _getProgress, so it decides
	 * whether the MediaPlayer is asked for a duration or position at all.
	 */
	protected ADATAMediaPlayerStatus mStatus;
	
	public StreamingMusicPlayer() {
		init();
	}
	
	public StreamingMusicPlayer(Context ctx) {
		mContext = ctx;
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
	public void release () {
		// Drops the calls still queued for the player, which is gone after this.
		mMediaPlayerHandler.removeCallbacksAndMessages(null);
		if(null != mMediaPlayer) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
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
	
	/**
	 * Set the item to play; its "uri" field holds the path or URL.
	 * 
	 * @param item the item to play
	 * @param play whether to start playback right away
	 */
	@Override
	public void setItem(final JSONObject item, final boolean play) {
		// The work runs on the caller's thread, so successive calls post in call order, and every
		// step is posted to mMediaPlayerHandler, so the MediaPlayer itself is only touched on the
		// handler's thread.
		new Runnable() {
			@Override
			public void run() {
				// Drops a start from an earlier setItem(..., true) that has not run yet, so the
				// previous item cannot begin after the new one replaces it. A start that already
				// ran is undone by the reset posted next.
				mMediaPlayerHandler.removeCallbacks(startPlayer);
				
				mMediaPlayerHandler.post(resetPlayer);
				mMediaPlayerHandler.post(new SetSong(item, play));
				// When play is false, listeners are notified at once from this thread, before the
				// posted SetSong has run, so getItem may still return the previous item during
				// that callback.
				if(play)
					mMediaPlayerHandler.post(startPlayer);
				else
					notifyPlayerUpdate();
			}
		}.run();
	}
	
	@Override
	public void restart() {
		// The reset returns the MediaPlayer to its idle state, so startPlayer can set the same
		// mItem as the source again and prepare it from the beginning.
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
	
	/**
	 * Gives -1 in every status other than PLAYING or PAUSED, including PREPARING, when the
	 * MediaPlayer has no valid duration yet.
	 */
	private int _getDuration() {
		if(isPlaying() || isPaused()) {
			return mMediaPlayer.getDuration();
		}
		return -1;
	}

	private int _getProgress() {
		if(isPlaying() || isPaused()) {
			return mMediaPlayer.getCurrentPosition();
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
	
	/**
	 * Holds the target position in milliseconds. The seek runs later on the handler thread, after
	 * any steps posted before it.
	 */
	private class PlayerSeekTo implements Runnable {
		
		private int mPosition;
		
		public PlayerSeekTo(int position) {
			mPosition = position;
		}

		@Override
		public void run() {
			mMediaPlayer.seekTo(mPosition);
			notifyPlayerUpdate();
		}		
	}
	
	/**
	 * On the handler thread, puts the status back to INIT, resets the player and then makes the
	 * new item current. rPlay is stored but never read, because setItem posts startPlayer itself.
	 */
	private class SetSong implements Runnable {
		
		JSONObject rItem;
		boolean rPlay;
		
		public SetSong (JSONObject item, boolean play) {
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
	}
	
	@Override
	public ADATAMediaPlayerStatus getStatus() {
		return mStatus;
	}
	
	/**
	 * Pushes the result to every listener instead of returning it: position, then the duration
	 * twice, each -1 unless playing or paused. Paused at 30000 of 180000 ms gives
	 * onProgress(30000, 180000, 180000).
	 */
	@Override
	public void getProgress() {
		if(null != mListeners) {
			for(ADATAMediaPlayerListener listener : mListeners) {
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
	
	/**
	 * The status is set before the loop, so a listener that calls isCompleted() inside
	 * onPlayerComplete gets true.
	 */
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
			mMediaPlayer.start();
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
			// reset() clears the looping flag along with everything else, so it is read first and
			// restored afterwards; that way a setLooping choice survives item changes, restarts
			// and stops.
			boolean repeating = mMediaPlayer.isLooping();
			mMediaPlayer.reset();
			mMediaPlayer.setLooping(repeating);
		}
	};

	@SuppressLint("NewApi")
	protected Runnable startPlayer = new Runnable() {
		@Override
		public void run() {
			// Nothing to start before an item is set.
			if(null == mItem)
				return;
			mStatus = ADATAMediaPlayerStatus.PREPARING;
			try {
				String path = mItem.optString("uri");
				if (URLUtil.isHttpUrl(path)) {
					// credentials in the URL are sent as a Basic auth header instead
					String auth = UrlUtil.getAuth(path);
					int apiLevel = Build.VERSION.SDK_INT;
					// The header form needs the setDataSource overload that takes a Context and
					// headers, available from API 14. Without it, or without a Context, the URL is
					// used unchanged with its credentials.
					if (mContext != null && null != auth && apiLevel >= 14) {
						Uri uri = Uri.parse(UrlUtil.removeAuth(path));
						Map<String,String> headers = new HashMap<String,String>();
						// For example, auth "user:pass" becomes "Basic dXNlcjpwYXNz"; percent-encoded
						// characters are decoded first. NO_WRAP keeps the encoded value on one
						// header line.
						headers.put("Authorization","Basic "+ Base64.encodeToString(Uri.decode(auth).getBytes(), Base64.NO_WRAP));						
						mMediaPlayer.setDataSource(mContext, uri, headers);
					} else {
						mMediaPlayer.setDataSource(path);
					}
				} else {
					mMediaPlayer.setDataSource(path);
				}
				// Returns at once. The status stays PREPARING until onPrepared sets PLAYING or
				// onError sets ERROR.
				mMediaPlayer.prepareAsync();
				notifyPlayerUpdate();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				notifyError(ADATAMediaPlayerError.ERROR_EXCEPTION, e.toString());
			} catch (IllegalStateException e) {
				e.printStackTrace();
				notifyError(ADATAMediaPlayerError.ERROR_EXCEPTION, e.toString());
			} catch (IOException e) {
				e.printStackTrace();
				notifyError(ADATAMediaPlayerError.ERROR_EXCEPTION, e.toString());
			}
		}
	};
	
	private Runnable resumePlayer = new Runnable() {
		@Override
		public void run() {
			// Calls start whatever the current status is. The result is only as valid as the
			// MediaPlayer's own state allows.
			mStatus = ADATAMediaPlayerStatus.PLAYING;
			mMediaPlayer.start();
			notifyPlayerUpdate();
		}
	};
	
	private Runnable pausePlayer = new Runnable() {
		@Override
		public void run() {
			mStatus = ADATAMediaPlayerStatus.PAUSED;
			mMediaPlayer.pause();
			notifyPlayerUpdate();
		}
	};
	
	/**
	 * Uses reset rather than MediaPlayer.stop, so the player goes back to idle and a later restart
	 * can set the source again. mItem is kept for that.
	 */
	private Runnable stopPlayer = new Runnable() {
		@Override
		public void run() {
			resetPlayer.run();
			mStatus = ADATAMediaPlayerStatus.INIT;
			notifyPlayerUpdate();
		}
	};
	
	@Override
	public boolean isLooping() {
		// Reads the MediaPlayer directly, so a setLooping call still waiting on the handler is not
		// reflected yet.
		return mMediaPlayer.isLooping();
	}
	
	/**
	 * Two fixed runnables stand in for one flag argument. They run in the order posted, so the
	 * last setLooping call wins.
	 */
	private Runnable setLooping = new Runnable() {
		@Override
		public void run() {
			mMediaPlayer.setLooping(true);
		}
	};
	
	private Runnable setNonLooping = new Runnable() {
		@Override
		public void run() {
			mMediaPlayer.setLooping(false);
		}
	};

	@Override
	public void setLooping(boolean isLooping) {
		if(isLooping) {
			mMediaPlayerHandler.post(setLooping);	
		} else {
			mMediaPlayerHandler.post(setNonLooping);
		}
	}
}
