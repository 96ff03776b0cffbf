/*
 * Screen that plays one video item in a VideoView with standard media controls, using the shared
 * video player singleton. In onCreate the item comes either from a VIEW intent, whose data is
 * built into a JSON object with name, mime and uri, or from a string extra holding JSON. Only MP4
 * and QuickTime mime types are played; playback starts at once and the shared music player is
 * paused if it is playing. onResume and onPause resume and pause the shared player, and onDestroy
 * detaches the view, which releases the streaming player.
 */
package com.alderix.otg.ui.player.video;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockActivity;
import com.alderix.otg.R;
import com.alderix.otg.ui.player.music.ADATAMediaMusicPlayer;
import com.alderix.otg.utils.ext.utils.LogUtil;
import com.alderix.otg.utils.ext.utils.MimeUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ADATAVideoPlayerActivity extends SherlockActivity {

	private ADATAMediaVideoPlayer mVideoPlayer;
	private VideoView mVideoSurfaceView;

	/**
	 * Extra key whose value is the item as JSON text with at least a mime field, the same shape
	 * fileFromOpenIn builds.
	 */
	public static final String KEY_VIDEO_ITEM = "Video Item";
	public static final String EXTRA_BOOLEAN_START = "StartOrNot";

	TextView txtCurrentTime, txtTotalTime;
	ImageView imgPrevious, imgPlayOrPause, imgNext;
	SeekBar seekTime, seekVolume;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player_video);

		 Log.d("LOG","onCreate");

		mVideoSurfaceView = (VideoView) findViewById(R.id.adata_video_player_view_video);
		// The controller gives the VideoView its own play, pause and seek controls on top of the
		// shared player.
		MediaController mc = new MediaController(this);
		mVideoSurfaceView.setMediaController(mc);

		mVideoPlayer = ADATAMediaVideoPlayer.getInstance();
		Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
		String item;
		// A VIEW intent with a type is built into an item from its data; fileFromOpenIn returns
		// null for other schemes or none, which gives "null" here and then no item below.
		if (Intent.ACTION_VIEW.equals(action) && type != null) {
            item = String.valueOf(fileFromOpenIn(intent));
        }else {
        	item = getIntent().getStringExtra(KEY_VIDEO_ITEM);
        }
		// Must Set View First, also when nothing is to play: onResume and onPause use the player.
		mVideoPlayer.setView(mVideoSurfaceView);
		try {
			// Text that is not a JSON object throws JSONException, caught below, so the screen
			// stays open with nothing set to play.
			JSONObject mItem = new JSONObject(item);
			// getString throws when mime is absent, which also skips playback.
			String mime = mItem.getString("mime");
			if (ADATA_mineUtil.isAndroidVideo(mime)) {
				mVideoSurfaceView.setVisibility(View.VISIBLE);
				// autoPlay true starts the video at once; the music player is paused after that,
				// and only when it exists and is playing.
				mVideoPlayer.setItem(mItem, true);
				if (ADATAMediaMusicPlayer.getInstance() != null && ADATAMediaMusicPlayer.getInstance().isPlaying()) {
					ADATAMediaMusicPlayer.getInstance().pause();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JSONObject fileFromOpenIn(Intent intent) {
        String scheme = intent.getScheme();
        String path = null;
        String mimetype = null;
        if ("content".equals(scheme)) {
            Uri dbData = intent.getData();
            mimetype = intent.getType();
            path = dbData.toString();
        }
        else if ("file".equals(scheme)) {
            path = intent.getData().getSchemeSpecificPart();
            mimetype = intent.getType();
        }
        else if("https".equals(scheme) || "http".equals(scheme)){
        	mimetype = intent.getType();
        	path = intent.getDataString();
        }
        JSONObject mFile = null;
        if (path != null) {
            mFile = new JSONObject();
                try {
                    // lastIndexOf returns -1 when there is no slash, so the whole path becomes the
                    // name.
                    mFile.put("name", path.substring(path.lastIndexOf("/")+1));
                    mFile.put("mime", mimetype);
                    mFile.put("uri", path);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
        return mFile;
    }

	@Override
	protected void onResume() {
		Log.d("LOG","onResume");
		super.onResume();
		// Resumes the shared player, which holds whatever item was set on it last.
		mVideoPlayer.resume();
	}

	@Override
	protected void onPause() {
		mVideoPlayer.pause();
		// After pausing, clears the queue returned by the delegate's getListener.
		mVideoPlayer.getListener().clear();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d("LOG","onDestroy");
		// Null releases the streaming player and leaves the singleton with no delegate until
		// setView is next called with a view.
		mVideoPlayer.setView(null);
		super.onDestroy();
	}

		/**
		 * Playable check for this screen: only video/mp4 and video/quicktime, in any letter case,
		 * pass; null is rejected, and any other type is logged and rejected.
		 */
		private static class ADATA_mineUtil extends MimeUtil{

		public static boolean isAndroidVideo(String mimeType){
			if (mimeType == null)
				return false;

			if (mimeType.equalsIgnoreCase("video/mp4")) {
				return true;
			}
			else if (mimeType.equalsIgnoreCase("video/quicktime")) {
				return true;
			}
			else {
				LogUtil.d("Non-Android " + mimeType);
				return false;
			}
		}

	}
}
