/*
 * Shows the music player screen for the shared ADATAMediaMusicPlayer singleton and keeps it in
 * step with the player's state. While the activity is resumed, it registers a listener. Its
 * callbacks, and a one-second Timer that runs only during playback, post work to a main-thread
 * Handler. refreshUi rebuilds labels, artwork, mode icons and click handlers from the player, and
 * UpdateProgress redraws the time labels and the seek bar. Each refresh and each progress callback
 * also sends the player a JSON snapshot of the list, index, position and pause state through
 * setMusicInfo, while volume follows the seek bar and the hardware keys on the music stream.
 */
package com.alderix.otg.ui.player.music;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alderix.otg.AirElite;
import com.alderix.otg.R;
import com.alderix.otg.ui.catalog.CatalogActivity;
import com.alderix.otg.ui.songlist.SongListActivity;
import com.alderix.otg.utils.ext.client.provider.ADATAProviderType;
import com.alderix.otg.utils.ext.player.ADATAMediaPlayerError;
import com.alderix.otg.utils.ext.player.ADATAMediaPlayerListener;
import com.alderix.otg.utils.ext.player.ADATAMusicPlayerLoopMode;
import com.alderix.otg.utils.ext.utils.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class ADATAMusicPlayerActivity extends SherlockActivity
{
    public static final String EXTRA_BOOLEAN_START = "StartOrNot";
    private SeekBar mVolumeSeekBar;
    private AudioManager mAudioManager;
    protected SeekBar mSongProgressSeekBar;
    private ImageView mAlbumArtImageView;
    private TextView mSongNameTextView;
    private ImageView mPlayOrPauseButton;
    private ImageView mPreviousSongButton;
    private ImageView mNextSongButton;
    private TextView mArtistNameTextView;
    private TextView mSongSnOfAlbumTextView;
    private TextView mSongProgressTextView;
    private TextView mDurationTextView;
	  private ImageView mRandomImageButton;
	  private ImageView mLoopImageButton;
	  private ImageView mListImageButton;
	  private ImageView mSingleImageButton;
	  
    /**
     * Singleton obtained in onCreate; the activity only adds and removes its listener, except that
     * onDestroy stops the service when playback is paused.
     */
    private ADATAMediaMusicPlayer mMusicPlayer;
    /**
     * Non-null only after a refresh has seen the player playing; refreshUi and onPause cancel it
     * and reset it to null so a later refresh can start a fresh one.
     */
    private Timer mProgressUpdateTimer;
    /**
     * Created on the thread that builds the activity, so runnables posted from the Timer thread or
     * from player callbacks run where views may be touched.
     */
    private Handler mHandler = new Handler();
    /**
     * Title, artist and artwork are cached by refreshUi so onPause can hand them to the service
     * notification without reading metadata again.
     */
    private String currentName;
    private String currentArtist;
    private Bitmap currentAlbumBit;
    /**
     * Reused snapshot sent to the player via setMusicInfo; refreshUi writes list, index and pause
     * state, and onProgress also adds the position, overwriting the same keys each time.
     */
    private JSONObject songList;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Passes null instead of the saved state, so the base class restores nothing from a
        // previous instance; the screen is rebuilt from the player singleton instead.
        super.onCreate(null);
        // Only tablets are allowed to rotate to any sensor orientation, including the reverse
        // ones.
        if (AirElite.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
        
        Intent fromIntent = getIntent();
        Bundle songListBundle = fromIntent.getBundleExtra("SongListBundle");
        if( songListBundle != null ) {
            // Defaults to WEBDAV when the bundle lacks "ProviderType". The field stays 0 when no bundle
            // was passed at all.
            providerType = 	songListBundle.getInt("ProviderType", ADATAProviderType.WEBDAV);
        }
        setContentView(R.layout.activity_player_music);
        
        mSongSnOfAlbumTextView = (TextView) findViewById(R.id.txtAlbum);
        mSongProgressSeekBar = (SeekBar) findViewById(R.id.progressBar);
        mSongNameTextView = (TextView) findViewById(R.id.txtSongName);
        mArtistNameTextView = (TextView) findViewById(R.id.txtArtistName);
        mSongProgressTextView = (TextView) findViewById(R.id.txtCurrent);
        mDurationTextView = (TextView) findViewById(R.id.txtDuration);
        mPlayOrPauseButton = (ImageView) findViewById(R.id.btnPlayOrPause);
        mPreviousSongButton = (ImageView) findViewById(R.id.btnPrevious);
        mNextSongButton = (ImageView) findViewById(R.id.btnNext);
        mAlbumArtImageView = (ImageView) findViewById(R.id.imgAlbumArt);
        mRandomImageButton =  (ImageView) findViewById(R.id.imgRandom);
        mLoopImageButton =  (ImageView) findViewById(R.id.imgLoop);
        mListImageButton =  (ImageView) findViewById(R.id.imgList);
        mSingleImageButton =  (ImageView) findViewById(R.id.imgSingle);
        mVolumeSeekBar = (SeekBar)findViewById(R.id.volumeBar);
        
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The seek bar's range equals the stream's volume steps, so its progress can go straight
        // to setStreamVolume.
        int maxVolume = mAudioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC);
        mVolumeSeekBar.setMax(maxVolume); 
        mVolumeSeekBar.setOnSeekBarChangeListener(adjustVolume);

        mMusicPlayer = ADATAMediaMusicPlayer.getInstance();
        // getActionBar is the platform action bar, which is why the NewApi lint check is
        // suppressed on this method.
        getActionBar().setIcon(R.drawable.adata_logo);
        getActionBar().setDisplayShowTitleEnabled(false);
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Re-reads the volume each time the screen returns, since it can change while the screen
        // is not showing.
        if (mVolumeSeekBar != null)
        {
            int currentVolume =  mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mVolumeSeekBar.setProgress(currentVolume);
        }
        // Registration here pairs with removal in onPause, so callbacks arrive only while the
        // screen is in front; refreshUi then draws the current state at once instead of waiting
        // for the next callback.
        mMusicPlayer.addListener(mMusicPlayerCallback);
        refreshUi();
        Log.d( "ADATAMusicPlayerActivity", "onResume" );
    }

    @Override
    protected void onPause()
    {
        // Cancelling the progress timer here means no refresh is posted to a screen that is no
        // longer visible.
        mMusicPlayer.removeListener(mMusicPlayerCallback);
        if (mProgressUpdateTimer != null)
        {
            mProgressUpdateTimer.cancel();
            mProgressUpdateTimer = null;
        }
        
        // While music keeps playing in the background, the notification shows the values cached by
        // the last refreshUi.
        if(mMusicPlayer != null && mMusicPlayer.isPlaying())
        {
        	ADATAMediaMusicPlayer.getInstance().setServiceNotification( currentAlbumBit, currentArtist, currentName );
        }
        Log.d( "ADATAMusicPlayerActivity", "onPause" );
        super.onPause();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// A paused player is torn down with the screen (settings cleared, notification removed,
    	// service stopped); a playing one keeps running under the service.
    	if( mMusicPlayer.isPaused() ) {
    		ADATAMediaMusicPlayer.getInstance().clearSettings();        	
        	ADATAMediaMusicPlayer.cancelNotification( this , ADATAMediaMusicPlayer.NOTIFICATION_ID );
        	ADATAMediaMusicPlayer.getInstance().stopMusicService();
    	}    	
    }

    @Override
    public void onBackPressed() {
        // CLEAR_TOP brings an existing CatalogActivity forward and removes activities above it;
        // super.onBackPressed then finishes this one.
        Intent intent = new Intent( this, CatalogActivity.class );
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity( intent );
        super.onBackPressed(); 
    }

    private void refreshUi()
    {
        if (mMusicPlayer == null)
        {
            return;
        }

        JSONArray songs = mMusicPlayer.getList();

        JSONObject songItem = mMusicPlayer.getItem();
        // Without a current item or list there is nothing to show, so the previous UI stays as it
        // was.
        if(songItem == null || songs == null){
        	return;
        }

        FFmpegMediaMetadataRetriever fmmr = new FFmpegMediaMetadataRetriever();
        
	    String artistValue = "";
	    Bitmap bm = null;
	    
	    // An IllegalArgumentException, as from setDataSource, skips the rest of this block,
	    // including the default artwork; thrown before any value is read, it leaves bm null, so
	    // the image view keeps its old picture and the artist label becomes empty.
	    try {
	    	fmmr.setDataSource(songItem.optString("uri"));
	        fmmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ALBUM);
	        artistValue = fmmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ARTIST);
	        fmmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
	        // The frame at the default time works as a probe; when it exists, a closest-sync frame
	        // at 4,000,000 µs (4 s) replaces it if one can be decoded.
	        bm = fmmr.getFrameAtTime();
	        if(bm!=null){
	        	// prefer a frame a few seconds in, keep the first one if that fails
	        	Bitmap laterFrame = fmmr.getFrameAtTime(4000000L, FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC); // unit in microsecond  
	        	if(laterFrame != null)
	        	{
	        		bm = laterFrame;
	        	}
	        }
	        // Sources with no picture fall back to the bundled default artwork.
	        if( bm == null ) {
        		bm = BitmapFactory.decodeResource( getResources(), R.drawable.music_df );
        	}
	    } catch (IllegalArgumentException ex) {
	    	ex.printStackTrace();
	    } finally {
	    	// Runs on every path, so the native retriever's resources are freed even after an
	    	// exception.
	    	fmmr.release();
	    }

    	if(bm != null)
    	{    	
    		mAlbumArtImageView.setImageBitmap(bm);
    		currentAlbumBit = bm;
    	}
    	mArtistNameTextView.setText(artistValue);
    	currentArtist = artistValue;
    	
    	int songSn = mMusicPlayer.getItemSn();

        try {
            int count = songs.length();
            // The player index is zero-based; index 2 in a 10-song list displays as "3/10".
            String songSnOfAlbum = Integer.toString(songSn +1);
            String songCountOfAlbum = Integer.toString(count);
            mSongSnOfAlbumTextView.setText( songSnOfAlbum + "/" + songCountOfAlbum);

            // Seeks only when the drag ends, not on every move; the bar's maximum is the duration
            // set by UpdateProgress, so the progress value is a position in the same units the
            // player reports.
            mSongProgressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					LogUtil.e("onStopTrackingTouch "+seekBar.getProgress());
					int position= seekBar.getProgress();
					mMusicPlayer.seekTo(position);
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				}
			});

            // getString throws JSONException when the item has no "name", which skips every step
            // below up to the catch, including the button and mode setup.
            String nameValue = songItem.getString("name");
            mSongNameTextView.setText( nameValue );
            currentName = nameValue;
            
            if( songList == null ) {
            	songList = new JSONObject();
            }
            
            songList.put( ADATAMediaMusicPlayer.JSON_KEY_SONG_LIST, mMusicPlayer.getList() ); 
            songList.put( ADATAMediaMusicPlayer.JSON_KEY_SONG_SELECT_ITEM , mMusicPlayer.getItemSn() );
            songList.put( ADATAMediaMusicPlayer.JSON_KEY_SONG_STATUS, mMusicPlayer.isPaused() );
            Log.d( "ADATAMusicPlayerActivity", "refreshUi" );
            ADATAMediaMusicPlayer.getInstance().setMusicInfo( songList );
            
            
            // Listeners are reassigned on every refresh because their action depends on the
            // current state; a disabled button also loses its listener.
            if (mMusicPlayer.hasPreviousSong())
            {
                mPreviousSongButton.setEnabled(true);
                mPreviousSongButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // In single-song loop mode, previous restarts the current song instead of
                        // moving in the list; the button is still enabled only when
                        // hasPreviousSong is true.
                        if( mMusicPlayer.isInSingleLoopMode() )
                        	ADATAMusicPlayerActivity.this.mMusicPlayer.restart();
                        else
                        	ADATAMusicPlayerActivity.this.mMusicPlayer.playPreviousSong();
                        refreshUi();
                    }
                });
            }
            else
            {
                mPreviousSongButton.setEnabled(false);
                mPreviousSongButton.setOnClickListener(null);
            }

            if (mMusicPlayer.hasNextSong())
            {
                mNextSongButton.setEnabled(true);
                mNextSongButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Same rule as the previous button: single-song loop restarts the current
                        // song instead of advancing.
                        if( mMusicPlayer.isInSingleLoopMode() )
                        	ADATAMusicPlayerActivity.this.mMusicPlayer.restart();
                        else
                        	ADATAMusicPlayerActivity.this.mMusicPlayer.playNextSong();
                        refreshUi();
                    }
                });
            }
            else
            {
                mNextSongButton.setEnabled(false);
                mNextSongButton.setOnClickListener(null);
            }
            
            // The random and list icons form a pair with exactly one lit; both buttons call
            // toggleRandomMode, so tapping either one flips between them.
            if (mMusicPlayer.isInRandomMode()){
      			  mRandomImageButton.setImageResource(R.drawable.play_mode03_on);
      			  mListImageButton.setImageResource(R.drawable.play_mode04_off);
      		  }
              else{
            	  mRandomImageButton.setImageResource(R.drawable.play_mode03_off);
      			  mListImageButton.setImageResource(R.drawable.play_mode04_on);
              }

            mRandomImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	mMusicPlayer.toggleRandomMode();
          			refreshUi();
                }
            });

            // Album loop lights the loop icon, single-song loop lights the single icon, and no
            // loop lights neither; if none of the three checks matches, the icons keep whatever
            // they showed last.
            if (mMusicPlayer.isInAlbumLoopMode()) {
      			  mLoopImageButton.setImageResource(R.drawable.play_mode01_on);
      			  mSingleImageButton.setImageResource(R.drawable.play_mode02_off);
      		  } else if (mMusicPlayer.isInNoLoopMode()) {
            	  mLoopImageButton.setImageResource(R.drawable.play_mode01_off);
      			  mSingleImageButton.setImageResource(R.drawable.play_mode02_off);
            	  
              } else if (mMusicPlayer.isInSingleLoopMode()) {
            	  mLoopImageButton.setImageResource(R.drawable.play_mode01_off);
      			  mSingleImageButton.setImageResource(R.drawable.play_mode02_on);
            	  
              }

			mLoopImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// From no loop this selects album loop; from album loop or single-song loop it
					// returns to no loop. Example: single-song, tap, no loop, tap, album loop.
					if (mMusicPlayer.isInNoLoopMode())
						mMusicPlayer
								.setLoopMode(ADATAMusicPlayerLoopMode.SINGLE_ALBUM);
					else
						mMusicPlayer
								.setLoopMode(ADATAMusicPlayerLoopMode.NO_LOOP);
					refreshUi();
				}
			});
			
			mListImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMusicPlayer.toggleRandomMode();
					refreshUi();
				}
			});
			
			mSingleImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles between single-song loop and no loop, so from album loop one tap
					// switches straight to single-song.
					if( mMusicPlayer.isInSingleLoopMode() )
						mMusicPlayer.setLoopMode(ADATAMusicPlayerLoopMode.NO_LOOP);
					else 
						mMusicPlayer.setLoopMode(ADATAMusicPlayerLoopMode.SINGLE_SONG);
					
					refreshUi();
				}
			});
			
            // The play/pause button does the opposite of the current state and redraws right
            // after, so its icon and action swap on each tap.
            if( mMusicPlayer.isPlaying() )
            {
            	mPlayOrPauseButton.setImageResource(R.drawable.play_stop);
            	mPlayOrPauseButton.setOnClickListener(new View.OnClickListener() {
            		@Override
            		public void onClick(View v) {
            			mMusicPlayer.pause();
            			refreshUi();
            		}
            	});

            	// The null check keeps one timer per playing period; without it, every refresh
            	// during playback (mode taps, player updates) would add another one-second task.
            	if (mProgressUpdateTimer == null)
                {
                    mProgressUpdateTimer = new Timer();
                    // The first run happens at once, then every 1000 ms on the Timer's own thread.
                    mProgressUpdateTimer.schedule(new RefreshProgress(), 0, 1000);
                }
            }
            else
            {
            	mPlayOrPauseButton.setImageResource(R.drawable.play_play);
            	mPlayOrPauseButton.setOnClickListener(new View.OnClickListener() {
            		@Override
            		public void onClick(View v) {
            			mMusicPlayer.resume();
            			refreshUi();
            		}
            	});
            	// Stopping here pairs with RefreshProgress, which posts a refresh as soon as it
            	// sees playback stopped.
            	if (mProgressUpdateTimer != null)
                {
                    mProgressUpdateTimer.cancel();
                    mProgressUpdateTimer = null;
                }
            }
        }
        catch (JSONException je)
        {
            je.printStackTrace();
        }
    }



    /**
     * Timer task run off the main thread each second. While playing it calls getProgress;
     * otherwise it posts refreshUi to the handler, and that refresh takes the not-playing branch
     * and cancels this timer.
     */
    private class RefreshProgress extends TimerTask
    {
        @Override public void run()
        {
            if (mMusicPlayer != null && mMusicPlayer.isPlaying())
            {
            	mMusicPlayer.getProgress();
            }
            else
            {
                mHandler.post(new Runnable()
                {
                    @Override public void run()
                    {
                        refreshUi();
                    }
                });
            }
        }
    }

    /**
     * Holds one progress report and applies it on the main thread; the formatting below treats all
     * three values as milliseconds.
     */
    private class UpdateProgress implements Runnable
    {
        private int duration;
        private int progress;
        private int secondary;

        public UpdateProgress(int progress, int secondary, int duration)
        {
            this.progress = progress;
            this.secondary = secondary;
            this.duration = duration;
        }

        @Override public void run()
        {
        	// A non-positive duration leaves the remaining-time label and the bar's maximum at
        	// their previous values, while elapsed progress is still drawn.
        	if (duration > 0)
        	{        		        
        		// remaining time
        		int minutes = (duration - progress)/1000 /60;
        		// Example: duration 215000 and progress 62000 leave 153000, which is 153 s, shown
        		// as "02:33".
        		int seconds = (duration - progress)/1000 % 60;
        		mDurationTextView.setText( String.format("%02d:%02d", minutes, seconds));
        		
        		// Setting the maximum before setProgress keeps a progress above the old maximum
        		// from being clamped.
        		mSongProgressSeekBar.setMax(duration);
        	}
        	mSongProgressSeekBar.setSecondaryProgress(secondary);
        	
        	// Elapsed time uses the same split; progress 62000 shows as "01:02".
        	int minutes = progress / 1000 /60;
    		int seconds = progress / 1000 % 60;
    		mSongProgressTextView.setText( String.format("%02d:%02d", minutes, seconds));
        	mSongProgressSeekBar.setProgress(progress);
        }
    }

    /**
     * Player callbacks; each UI change is posted to mHandler rather than done on the callback's
     * thread.
     */
    private ADATAMediaPlayerListener mMusicPlayerCallback = new ADATAMediaPlayerListener()
    {
        @Override public void onPlayerUpdate()
        {
            mHandler.post(new Runnable()
            {
                @Override public void run()
                {
                    refreshUi();
                }
            });
        }

        // Completion is handled like an update: a full refresh that shows the player's new item
        // and state.
        @Override public void onPlayerComplete() {
            mHandler.post(new Runnable()
            {
                @Override public void run()
                {
                    refreshUi();
                }
            });

        }

        @Override
		public void onPlayerDestroy() {
		}
        @Override public void onVolume(int volume, int maxVolume) {}

        // Besides redrawing, each progress report refreshes the shared snapshot with the current
        // position and hands it to the player.
        @Override public void onProgress(int progress, int secondary, int duration)
        {
            mHandler.post(new UpdateProgress(progress, secondary, duration));
            if( songList == null ) {
            	songList = new JSONObject();
            }
            try {
				songList.put( ADATAMediaMusicPlayer.JSON_KEY_SONG_LIST, mMusicPlayer.getList() ); 
				songList.put( ADATAMediaMusicPlayer.JSON_KEY_SONG_SELECT_ITEM , mMusicPlayer.getItemSn() );
				songList.put( ADATAMediaMusicPlayer.JSON_KEY_SONG_POSITION, progress );
				songList.put( ADATAMediaMusicPlayer.JSON_KEY_SONG_STATUS, mMusicPlayer.isPaused() );
				Log.d( "ADATAMusicPlayerActivity", "onProgress" );
				ADATAMediaMusicPlayer.getInstance().setMusicInfo( songList );
			} catch (JSONException e) {
				e.printStackTrace();
			}

        }

        // Errors are only logged, with the enum ordinal and message; the UI is not changed.
        @Override public void onError(ADATAMediaPlayerError code, String message) {
            LogUtil.e("Error #" + code.ordinal() + " " + message);
        }
    };

    private SeekBar.OnSeekBarChangeListener adjustVolume = new SeekBar.OnSeekBarChangeListener() {
    	@Override
    	public void onStartTrackingTouch(SeekBar seekBar) {
    	}

    	@Override
    	public void onStopTrackingTouch(SeekBar seekBar) {
    		// The volume is applied once the drag ends, using the bar's progress directly as the
    		// stream index.
    		setAudioVolume(seekBar.getProgress());
    	}

    	@Override
    	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    	}
    };

    int providerType;
 
    /**
     * Raises the music stream by a tenth of its range, capped at the maximum; with a maximum of 15
     * the step is 1, so 14 goes to 15 and stays there on further presses.
     */
    private void audioVolumeUp() {
        int currentVolume =  mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = mAudioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC);
        int stepVolume = maxVolume/10;
        currentVolume += stepVolume;
        if( currentVolume > maxVolume ) currentVolume = maxVolume;
        if (mVolumeSeekBar != null) {
            mVolumeSeekBar.setProgress( currentVolume );
        }
        setAudioVolume(currentVolume);
    }
    
    /**
     * Adjust the audio volume down
     */
    private void audioVolumeDown() {
        // Mirrors audioVolumeUp: a maximum of 30 gives a step of 3, so volume 2 drops to 0 after
        // the clamp.
        int currentVolume =  mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = mAudioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC);
        int stepVolume = maxVolume/10;
        currentVolume -= stepVolume;
        if( currentVolume < 0 ) currentVolume = 0;
        if (mVolumeSeekBar != null) {
            mVolumeSeekBar.setProgress( currentVolume );
        }
        setAudioVolume( currentVolume );
    }
    
    private void setAudioVolume(int newVolume) {
        // Flags of 0 mean the system shows no volume panel and plays no sound, leaving the seek
        // bar as the only feedback.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
    }
    
    /**
     * Volume keys are consumed here by returning true, so the system's own volume handling does
     * not run; all other keys, and volume keys when there is no seek bar, go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean stop = false;
        
        // Volume UP
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (mVolumeSeekBar!= null) {
                audioVolumeUp();
                stop = true;
            }
        }
        
        // Volume DOWN
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) 
        {
            if (mVolumeSeekBar != null) {
                audioVolumeDown();
                stop = true;
            }
        }
        
        if (stop) {
            return stop;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The title "SongList" doubles as the identifier matched in onMenuItemSelected.
		menu.add("SongList").setIcon(R.drawable.ls_music).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
    
    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	if ( item.getTitle().equals("SongList")) {
    		Bundle bundle = new Bundle();    		
    		JSONObject mSonglist= new JSONObject();
    		
    		try {
    			// Serializing and re-parsing gives SongListActivity a separate copy of the list;
    			// on a parse failure the object is sent without "songs".
    			mSonglist.put("songs", new JSONArray(mMusicPlayer.getList().toString()));
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    		
    		bundle.putString("album", mSonglist.toString());
    		Intent intent = new Intent(this, SongListActivity.class);
    		// Uses the same "SongListBundle" extra name that onCreate reads, with the songs JSON
    		// as a string under "album".
    		intent.putExtra("SongListBundle", bundle);
    		startActivity(intent);    		
    	}
    	// The superclass is called for every item, including the one handled above.
    	return super.onMenuItemSelected(featureId, item);
	}
	
}
