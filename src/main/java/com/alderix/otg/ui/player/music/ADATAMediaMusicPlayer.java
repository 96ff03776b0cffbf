/*
 * Runs music playback as a service: it wraps a streaming player, shows a persistent notification
 * with song name, artist, a video-frame thumbnail and control buttons, and handles those button
 * presses when they come back to onStartCommand as action intents. onCreate registers a call-state
 * listener, loads a JSON snapshot (song list, selected index, paused flag, position) from
 * SharedPreferences, and installs the streaming player with a callback. That callback refreshes
 * the notification on each player update and saves the paused flag. After a restart with a null
 * intent, it seeks to the saved position once playback begins. The callbacks and notification code
 * query a static instance for play state.
 */
package com.alderix.otg.ui.player.music;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.alderix.otg.R;
import com.alderix.otg.ui.player.ADATAmusic.ADATAStreamingMusicPlayer;
import com.alderix.otg.utils.ext.player.ADATAMediaPlayerError;
import com.alderix.otg.utils.ext.player.ADATAMediaPlayerInterface;
import com.alderix.otg.utils.ext.player.ADATAMediaPlayerListener;
import com.alderix.otg.utils.ext.player.ADATAMusicListPlayer;

import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class ADATAMediaMusicPlayer extends ADATAMusicListPlayer {
	/**
	 * The notification's PendingIntents carry these actions, and onStartCommand dispatches on
	 * them.
	 */
	public final static String ACTION_PLAY_PAUSE = "com.otg.share.app.ACTION_PLAY_OR_PAUSE";// 播放或暂停  
	public final static String ACTION_NEXT = "com.otg.share.app.ACTION_NEXT";// 下一首  
	public final static String ACTION_PREVIOUS = "com.otg.share.app.ACTION_PREVIOUS";// 上一首    
	public final static String ACTION_ACTIVITY = "com.otg.share.app.ACTION_ACTIVITY";// 启动Activity  
	public final static String ACTION_CANCEL = "com.otg.share.app.ACTION_CANCEL";// 取消  
	
	/**
	 * Keys inside the snapshot held in mMusicInfo, which is persisted as one JSON string under
	 * SETTING_SONG_LIST.
	 */
	public final static String JSON_KEY_SONG_LIST = "json_song_list";
	public final static String JSON_KEY_SONG_STATUS = "json_player_status";
	public final static String JSON_KEY_SONG_SELECT_ITEM = "json_select_song_item";
	public final static String JSON_KEY_SONG_POSITION = "json_song_position";
	
	private static final String TAG = "ADATAMediaMusicPlayer";
	/**
	 * The preferences file is named after TAG and holds only this one key.
	 */
	private static final String SETTING_SONG_LIST = "song_list";
	private static Object instanceLock = new Object();
	public final static int NOTIFICATION_ID = 1;
	/**
	 * getInstance may build an instance before the system starts the service; onCreate then
	 * replaces it with the running service.
	 */
	private static ADATAMediaMusicPlayer mInstance = null;
	private ADATAStreamingMusicPlayer mStreamingMusicPlayer;
	private ADATAMediaPlayerInterface mMusicPlayer;
	private Notification notification;
	private String currentAction;
	/**
	 * Null until restored or set through setMusicInfo; clearSettings sets it back to null.
	 */
	private JSONObject mMusicInfo;
	/**
	 * Set when the service is relaunched with a null intent; onPlayerUpdate reads it and clears it
	 * the first time playback runs.
	 */
	private boolean isReloads = false;
	private boolean isPausedByCall = false;
	
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
		  // Pauses while a call rings or is active. On return to idle, only a player that the call
		  // paused is restarted, so the user's own pause is honoured across a call.
		  switch (state) {
		  	case TelephonyManager.CALL_STATE_IDLE :
		  		if(isPausedByCall && isPaused())
		  			restart();
		  		isPausedByCall = false;
		  		break;
		    // OFFHOOK also covers a call answered or placed without ringing, so it pauses the same
		    // way as RINGING.
		    case TelephonyManager.CALL_STATE_OFFHOOK :
		    	if(isPlaying()) {
		    		pause();
		    		isPausedByCall = true;
		    	}
		        break;
		    case TelephonyManager.CALL_STATE_RINGING :
		    	if(isPlaying()) {
		    		pause();
		    		isPausedByCall = true;
		    	}
		        break;
		    default :
		        break;
		  }
		}
	};
	
	private Handler mHandler = new Handler();
	
	/**
	 * Creation is guarded by instanceLock, so concurrent first calls build only one object.
	 */
	public static ADATAMediaMusicPlayer getInstance() {
		synchronized (instanceLock) {
			if (mInstance == null) {
				mInstance = new ADATAMediaMusicPlayer();
			}
		}
		return mInstance;
	}

	@Override
	public ADATAMediaPlayerInterface getMusicPlayer() {
		// Falls back to the streaming player; before switchToStreaming has run, both are null.
		if (mMusicPlayer == null)
			mMusicPlayer = mStreamingMusicPlayer;
		return mMusicPlayer;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is refused; clients control the service by starting it with an action intent.
		return null;
	}
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			currentAction = intent.getAction();
			if (currentAction != null) {
				if (currentAction.equals(ACTION_ACTIVITY)) {
					Intent activityIntent = new Intent(getBaseContext(), ADATAMusicPlayerActivity.class);
					activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getBaseContext().startActivity(activityIntent);
				} else if (currentAction.equals(ACTION_CANCEL)) {
					// If a task of the app's package is running, cancel only pauses and hides the
					// notification; otherwise it also stops the service.
					if (findOTGShareApp(getBaseContext())) {
						pause();
						cancelNotification(getBaseContext(), NOTIFICATION_ID);
					} else {
						cancelNotification(getBaseContext(), NOTIFICATION_ID);
						stopMusicService();
					}
				} else {
					// Play/pause, next and previous are ignored until a player has been installed.
					if (mMusicPlayer != null)
						changeMusicAction(currentAction);
				}
			}
		}
		// A null intent reaches here when the system relaunches the service, so the saved position
		// and paused flag must be reapplied later.
		if(intent == null)
			isReloads = true;
		return super.onStartCommand(intent, flags, startId);
	}
	
	private boolean findOTGShareApp(Context mContext){
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Checks at most 100 tasks and matches the package of either the top or the base activity.
        List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo info : list) {
            if (info.topActivity.getPackageName().equals("com.alderix.otg") || info.baseActivity.getPackageName().equals("com.alderix.otg"))
                return true;
        }
        return false;
    }

	/**
	 * Play/pause toggles on the current isPlaying state; unknown actions fall through and do
	 * nothing.
	 */
	private void changeMusicAction(String currentAction) {
		if (getInstance() != null) {

			if (currentAction.equals(ACTION_PLAY_PAUSE)) {
				if (getInstance().isPlaying()) {
					pause();
				} else {
					resume();
				}
			} else if (currentAction.equals(ACTION_NEXT)) {
				playNextSong();
			} else if (currentAction.equals(ACTION_PREVIOUS)) {
				playPreviousSong();
			}
		}
	}
	
	/**
	 * Reads metadata from the current item's "uri" and builds the notification only when both the
	 * list and the item exist.
	 */
	private void updateNotificationStatus(ADATAMediaPlayerInterface musicPlayer) {
		if (mMusicPlayer != null) {
			JSONArray list = getList();
			JSONObject music = getItem();
			FFmpegMediaMetadataRetriever fmmr = new FFmpegMediaMetadataRetriever();
			String artist = "";

			Bitmap b = null;
			if (music != null && list != null) {
				try {
					fmmr.setDataSource(music.optString("uri"));
					fmmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ALBUM);
					artist = fmmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ARTIST);
					fmmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
					b = fmmr.getFrameAtTime();
					if (b != null) {
						// 4000000 microseconds is 4 s; CLOSEST_SYNC takes the nearest key frame,
						// and the first frame stays if none is found there.
						Bitmap laterFrame = fmmr.getFrameAtTime(4000000, FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC);
						if(laterFrame != null)
							b = laterFrame;
					}
					// The default art is used only when extraction succeeded without a frame; if
					// setDataSource throws, b stays null and the notification keeps no image.
					if (b == null)
						b = BitmapFactory.decodeResource(getResources(),R.drawable.music_df);
				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
				} finally {
					// Released in every case, including after an exception.
					fmmr.release();
				}
				String songName = null;
				try {
					// A missing "name" leaves songName null, so the song-name text is set to null.
					songName = music.getString("name");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				setServiceNotification(b, artist, songName);
			}
		}
	}
	
	/**
	 * Reuses one Notification object but builds fresh RemoteViews on every call, so no state from
	 * an earlier view carries over.
	 */
	public void setServiceNotification(Bitmap albumArt, String artist, String songName) {
		if (notification == null) {
			notification = new Notification();
		}
		notification.icon = R.drawable.play_play;

		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_player_music);
		notification.contentView = contentView;
		if (albumArt != null)
			contentView.setImageViewBitmap(R.id.notifyImgAlbumArt, albumArt);
		contentView.setTextViewText(R.id.notifyTxtSongName, songName);
		contentView.setTextViewText(R.id.notifyTxtArtistName, artist);
		Log.d(TAG,"setServiceNotification:?onPlayerUpdatePlaying:" + mMusicPlayer.isPlaying()+ "Paused:"+ mMusicPlayer.isPaused());
		// The button shows the stop image while playing and the play image otherwise.
		if (getInstance().isPlaying()) {
			contentView.setImageViewResource(R.id.notifyBtnPlayOrPause,
					R.drawable.play_stop);
		} else {
			contentView.setImageViewResource(R.id.notifyBtnPlayOrPause,
					R.drawable.play_play);
		}

		/**
		 * RemoteViews 的 view 不属于本应用，而是由系统显示，
		 * 所以点击事件只能用 PendingIntent.getService 交回本 service 处理。
		 */
		Intent intentLinear = new Intent(ACTION_ACTIVITY, null, this, ADATAMediaMusicPlayer.class);
		// All five PendingIntents use request code 0 and flags 0; they stay distinct because
		// Intent matching compares their differing actions.
		PendingIntent pIntentLinear = PendingIntent.getService(this, 0, intentLinear, 0);
		contentView.setOnClickPendingIntent(R.id.notificationLinear,pIntentLinear);
		Intent intentPlayOrPause = new Intent(ACTION_PLAY_PAUSE, null, this, ADATAMediaMusicPlayer.class);
		PendingIntent pIntentPlayOrPause = PendingIntent.getService(this, 0, intentPlayOrPause, 0);
		contentView.setOnClickPendingIntent(R.id.notifyBtnPlayOrPause, pIntentPlayOrPause);

		Intent intentNext = new Intent(ACTION_NEXT, null, this, ADATAMediaMusicPlayer.class);
		PendingIntent pIntentNext = PendingIntent.getService(this, 0, intentNext, 0);
		contentView.setOnClickPendingIntent(R.id.notifyBtnNext, pIntentNext);

		Intent intentPrevious = new Intent(ACTION_PREVIOUS, null, this, ADATAMediaMusicPlayer.class);
		PendingIntent pIntentPrevious = PendingIntent.getService(this, 0, intentPrevious, 0);
		contentView.setOnClickPendingIntent(R.id.notifyBtnPrevious,pIntentPrevious);

		Intent intentCancel = new Intent(ACTION_CANCEL, null, this, ADATAMediaMusicPlayer.class);
		PendingIntent pIntentCancel = PendingIntent.getService(this, 0, intentCancel, 0);
		contentView.setOnClickPendingIntent(R.id.notifyBtnCancel, pIntentCancel);
		
		// FLAG_NO_CLEAR keeps "clear all" from removing it; only the cancel button or
		// cancelNotification does.
		notification.flags = Notification.FLAG_NO_CLEAR;
		Intent serviceIntent = new Intent(this, ADATAMediaMusicPlayer.class);
		// This start intent has no action, so onStartCommand resets currentAction to null and
		// dispatches nothing. Once it runs, paused-state updates refresh the notification again.
		this.startService(serviceIntent);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	public static void cancelNotification(Context ctx, int notifyId) {
		NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancel(notifyId);
	}
	
	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		// Makes the system-created service the shared instance, replacing any object getInstance
		// built earlier.
		mInstance = this;
		
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
		// Must run before switchToStreaming, which reads mMusicInfo to rebuild the song list.
		restoreSettings();
		switchToStreaming();
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Drops the persisted snapshot, so an explicit stop forgets the list.
		clearSettings();
		mMusicPlayer.removeListener(mMusicPlayerCallback);
		mMusicPlayer.stop();
	}

	public void switchToStreaming() {
		if (mStreamingMusicPlayer == null)
			mStreamingMusicPlayer = new ADATAStreamingMusicPlayer();

		// Restore the saved song list if any.
		if (mMusicInfo != null) {
			JSONArray list = mMusicInfo.optJSONArray(JSON_KEY_SONG_LIST);
			// optInt gives 0 when the key is absent, so the first song is selected.
			int item = mMusicInfo.optInt(JSON_KEY_SONG_SELECT_ITEM);
			setList(list, item, true);
		}
		mMusicPlayer = mStreamingMusicPlayer;
		// Init player listeners.
		mMusicPlayer.addListener(mMusicPlayerCallback);
	}
	
	private ADATAMediaPlayerListener mMusicPlayerCallback = new ADATAMediaPlayerListener() {
		@Override
		public void onPlayerDestroy() {
		}
		
		@Override
		public void onPlayerUpdate() {
			// While paused after a cancel, updates do not refresh, so the notification that was
			// just removed is not shown again.
			if (mMusicPlayer.isPlaying() || (mMusicPlayer.isPaused() && !ACTION_CANCEL.equals(currentAction)) ) {
				updateNotificationStatus(getInstance().mMusicPlayer);
			}
			if(mMusicInfo != null){
				// remember the paused state
				if(mMusicPlayer.isPaused()){
					try {
						// The flag is written only while paused. A snapshot made by
						// onPlayerComplete has no status, which optBoolean later reads as false.
						mMusicInfo.put(JSON_KEY_SONG_STATUS, mMusicPlayer.isPaused());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					saveSettings();
				}
				// after a service restart, restore the saved position and paused state
				if(isReloads && mMusicPlayer.isPlaying()){
					// Cleared first so the restore runs once, even though seekTo and pause may
					// trigger more updates.
					isReloads = false;
					// Defaults to 0 when no position was stored, so playback starts from the
					// beginning.
					int songPostion = mMusicInfo.optInt(JSON_KEY_SONG_POSITION);
					seekTo(songPostion);
					boolean status = mMusicInfo.optBoolean(JSON_KEY_SONG_STATUS, false);
					if(status)
						pause();
				}
			}
		}

		@Override
		public void onPlayerComplete() {
			updateNotificationStatus(getInstance().mMusicPlayer);
			// On completion, the list and selected index replace the whole snapshot, dropping any
			// stored status and position, and are saved.
			if (isCompleted()) {
				JSONObject musicInfo = new JSONObject();
				try {
					musicInfo.put(JSON_KEY_SONG_LIST, getList());
					musicInfo.put(JSON_KEY_SONG_SELECT_ITEM, getItemSn());
					getInstance().setMusicInfo(musicInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onError(ADATAMediaPlayerError code, String message) {

		}

		@Override
		public void onProgress(int progress, int secondary, int duration) {

		}

		@Override
		public void onVolume(int volume, int maxVolume) {

		}
	};
	
	/**
	 * Detaches the callback before stopping, so no update touches the notification during
	 * teardown.
	 */
	private class StopServiceTask implements Runnable {
		@Override
		public void run() {
			mMusicPlayer.removeListener(mMusicPlayerCallback);
			stopMusicService();
		}
	}
	
	/**
	 * A paused original is restarted first. If it is then playing, its item, listeners and looping
	 * flag are copied onto mMusicPlayer, after which the original is resumed and the notification
	 * refreshed.
	 */
	private void transferMusicPlayer(ADATAMediaPlayerInterface originalMusicPlayer) {
		if (originalMusicPlayer != null) {
			originalMusicPlayer.getItem();
			if (originalMusicPlayer.isPaused())
				originalMusicPlayer.restart();
			if (originalMusicPlayer.isPlaying()) {
				mMusicPlayer.setItem(originalMusicPlayer.getItem(), true);

				Queue<ADATAMediaPlayerListener> listener = originalMusicPlayer.getListener();
				for (ADATAMediaPlayerListener listener2 : listener) {
					mMusicPlayer.addListener(listener2);

				}
				mMusicPlayer.setLooping(originalMusicPlayer.isLooping());
				originalMusicPlayer.resume();
				updateNotificationStatus(getInstance().mMusicPlayer);
			}
		}
	}
	
	public void setMusicInfo(JSONObject musicInfo) {
		// A null snapshot, or no instance yet, keeps the current snapshot, but saveSettings still
		// runs.
		if (mInstance != null && musicInfo != null) {
			mMusicInfo = musicInfo;
		}
		saveSettings();
		
	}
	
	public void stopMusicService() {
		Intent intent = new Intent(getBaseContext(), ADATAMediaMusicPlayer.class);
		// Stopping leads to onDestroy, which clears the saved snapshot.
		this.stopService(intent);
	}
	
	public void clearSettings() {
		mMusicInfo = null;
		SharedPreferences servicePrefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		// commit writes synchronously, so the removal is on disk before the service finishes
		// stopping.
		servicePrefs.edit().remove(SETTING_SONG_LIST).commit();
	}
	
	private void saveSettings() {
		SharedPreferences servicePrefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = servicePrefs.edit();
		// Wipes the whole preferences file first, so only the latest snapshot under
		// SETTING_SONG_LIST remains.
		editor.clear();
		editor.commit();
		
		editor.putString(SETTING_SONG_LIST, mMusicInfo.toString());
		Log.d(TAG,"saveSettings:" + mMusicInfo.toString());
		editor.commit();
	}

	private void restoreSettings() {
		SharedPreferences servicePrefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		String songlist = servicePrefs.getString(SETTING_SONG_LIST, null);
		Log.d(TAG,"restoreSettings:" + songlist);
		// An existing snapshot is kept. Malformed JSON leaves mMusicInfo null, so the service
		// starts with no restored list.
		if (mMusicInfo == null && songlist != null) {
			try {
				mMusicInfo = new JSONObject(songlist);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
