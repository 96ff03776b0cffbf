package com.alderix.otg.ui.player.music;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.alderix.otg.R;
import com.alderix.otg.utils.ext.player.ADATAMediaPlayerError;
import com.alderix.otg.utils.ext.player.ADATAMediaPlayerListener;

import org.json.JSONObject;

/**
 * Compact player bar that opens the full player when tapped. It hears from the player only after
 * attach() has been called.
 */
public class MiniPlayerFragment extends SherlockFragment implements ADATAMediaPlayerListener
{
	Handler handler = new Handler();
	private ADATAMediaMusicPlayer player;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated against the container for its layout parameters but not attached; the fragment
        // system adds the view.
        View view = inflater.inflate(R.layout.fragment_mini_player_1, container, false);
        
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
            	Intent intentToPlayerView = new Intent(MiniPlayerFragment.this.getActivity(), ADATAMusicPlayerActivity.class);
            	MiniPlayerFragment.this.getActivity().startActivity( intentToPlayerView );
            }
        });
        return view;
    }

    @Override public void onDestroyView()
    {
        // player is set only by attach(), so a fragment that was never attached has nothing to
        // unregister.
        if (player != null)
        {
            player.removeListener(this);
        }
        super.onDestroyView();
    }

	@Override
	public void onPlayerComplete() {
	}

	@Override
	public void onPlayerUpdate() {
		// Posted so the player can call this from any thread.
		handler.post(new Runnable() {
            @Override public void run() {
                if( player != null ) {
                	JSONObject item = player.getItem();
                	if( item != null ) {
                		((TextView) getView().findViewById(R.id.miniTxtSongName)).setText(item.optString("name"));
                		item.optString("album");
                	}
                }
            }
        });
	}

	@Override
	public void onVolume(int volume, int maxVolume) {
	}

	@Override
	public void onProgress(int progress, int secondary, int duration) {
	}

	@Override
	public void onError(ADATAMediaPlayerError code, String message) {
	}

	@Override
	public void onPlayerDestroy() {
	}
	
	/**
	 * Any NullPointerException from getting the player or registering is caught and logged. player
	 * may then still be null, which the null checks elsewhere allow for.
	 */
	public void attach() {
		try {
			player = ADATAMediaMusicPlayer.getInstance();
			player.addListener(this);
			onPlayerUpdate();
		} catch( NullPointerException e) {
			e.printStackTrace();
		}		
	}
}
