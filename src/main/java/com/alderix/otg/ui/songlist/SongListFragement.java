/*
 * Song list for one album. On resume it reads the album JSON and provider type from its arguments,
 * builds each song into an object with mime, thumbnailPath, uri and name, and hands the list to
 * the adapter. Cursor and other providers copy fields, while CGI entries build web and thumbnail
 * URLs from the gateway address and an encoded path. Rows are ListEntryView instances with their
 * check boxes hidden. Tapping an audio row finds the song by name, gives the whole array and that
 * index to the shared music player, and opens the music player screen with the provider type.
 */
package com.alderix.otg.ui.songlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alderix.otg.AirElite;
import com.alderix.otg.R;
import com.alderix.otg.Webdav;
import com.alderix.otg.ui.filelist.ListEntryView;
import com.alderix.otg.ui.list.BaseListFragment;
import com.alderix.otg.ui.list.ListFragmentInterface;
import com.alderix.otg.ui.player.music.ADATAMediaMusicPlayer;
import com.alderix.otg.ui.player.music.ADATAMusicPlayerActivity;
import com.alderix.otg.utils.ext.client.provider.ADATAProviderType;
import com.alderix.otg.utils.ext.utils.MimeUtil;
import com.alderix.otg.utils.ext.utils.UrlUtil;
import com.alderix.otg.utils.jsonutils.JSONList;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongListFragement extends BaseListFragment<JSONObject> implements
		ListFragmentInterface<JSONObject> {

	/**
	 * Album parsed from the album argument; its songs array is the raw input to the list.
	 */
	private JSONObject mContent;
	private ListEntryView.OnFileListListener onFileListListener;

	/**
	 * Provider type read from the arguments on resume and forwarded to the music player screen by
	 * openAudio.
	 */
	int providerType;

	/**
	 * Song list built on each resume; openAudio searches it by name and passes it to the music
	 * player.
	 */
	private JSONArray songs;

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();

		Bundle bundle = getArguments();
		// The album arrives as JSON text under the key album, together with an int ProviderType.
		String selectedAlbum = bundle.getString("album");
		providerType = bundle.getInt("ProviderType");

		try {
			mContent = new JSONObject(selectedAlbum);
			String title = mContent.optString("name");
			getActivity().getActionBar().setTitle(title);

			// A fresh array on each resume, so resuming again does not duplicate entries.
			songs = new JSONArray();
			// get throws JSONException when songs is absent, which skips filling and showing the
			// list.
			JSONArray array = (JSONArray) mContent.get("songs");
			// Cursor provider entries carry uri and title; title becomes name.
			if (providerType == ADATAProviderType.CURSOR) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject entryObj = array.getJSONObject(i);
					String path = entryObj.optString("uri");
					String mime = entryObj.optString("mime");
					String thumbNailPath = entryObj.optString("thumbnailPath");
					String songName = entryObj.optString("title");
					JSONObject song = new JSONObject();

					song.put("mime", mime);
					song.put("thumbnailPath", thumbNailPath);
					song.put("uri", path);
					song.put("name", songName);
					songs.put(song);
				}
			} else if (providerType == ADATAProviderType.CGI) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject entryObj = array.getJSONObject(i);
					// The path is URL-encoded once and used for the mime lookup, the thumbnail URL
					// and the web URL.
					String path = UrlUtil.encodePath(entryObj.optString("path"));
					String mime = MimeUtil.getMimeTypeFromFilename(path);

					String thumbNailPath = Webdav.getThumbnailPrefix(AirElite.gatewayIP) + path + ".jpg";
					String webUrl = Webdav.getPrefix(AirElite.gatewayIP) + path;
					String songName = entryObj.optString("title");
					// Untitled entries fall back to the file name: path /music/a.mp3 gives name
					// a.mp3.
					if (songName.length() == 0) {
						songName = entryObj.optString("path");
						songName = songName.substring(songName.lastIndexOf("/") + 1);
					}
					JSONObject song = new JSONObject();
					song.put("mime", mime);
					song.put("thumbnailPath", thumbNailPath);
					song.put("uri", webUrl);
					song.put("name", songName);
					songs.put(song);
				}
			} else {

				for (int i = 0; i < array.length(); i++) {
					JSONObject entryObj = array.getJSONObject(i);
					String mime = entryObj.optString("mime");
					String thumbNailPath = entryObj.optString("thumbnailPath");
					String path = entryObj.optString("uri");
					String name = entryObj.optString("name");
					JSONObject song = new JSONObject();
					song.put("mime", mime);
					song.put("thumbnailPath", thumbNailPath);
					song.put("uri", path);
					song.put("name", name);
					songs.put(song);
				}
			}

			// Replaces the adapter's data with the built list, then shows the list.
			mAdapter.setData(new JSONList(songs), true);
			setListShown(true);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		getActivity().getActionBar().setIcon(R.drawable.adata_logo);
	}

	@Override
	public ListFragmentInterface<JSONObject> getResourceAdapter() {
		return this;
	}

	@Override
	public View createLoadingView(Context context) {
		return new ProgressBar(context, null,
				android.R.attr.progressBarStyleLarge);

	}

	@Override
	public View createObjectView(Context context, JSONObject item, int position,
			View convertView, ViewGroup parent) {
		ListEntryView entryView;
		// A recycled view is reused only when it is a ListEntryView; anything else gets a new row.
		if (convertView == null || convertView instanceof ListEntryView == false) {
			// One refresh listener is created on first need and shared by every row; it tells the
			// adapter its data changed.
			if (onFileListListener == null) {
				onFileListListener = new ListEntryView.OnFileListListener() {

					@Override
					public void onRefreshViewer() {
						Log.d("SongListFragement", "Update Data");
						mAdapter.notifyDataSetChanged();
					}
				};
			}
			entryView = new ListEntryView(context, item, onFileListListener);
		} else {
			entryView = (ListEntryView) convertView;
		}

		Bundle bundle = getArguments();
		int providerType = bundle.getInt("ProviderType");
		entryView.setImageResource(R.drawable.type_music);

		if (providerType == ADATAProviderType.CURSOR) {
			// Cursor provider titles come from the uri's file name minus its last extension;
			// "/x/song.mp3" shows "song".
			File file = new File(item.optString("uri"));
			// Strip the extension, if there is one
			int extensionIndex = file.getName().lastIndexOf(".");
			String title = extensionIndex >= 0 ? file.getName().substring(0,
					extensionIndex) : file.getName();

			entryView.setText(title);
			String uri = item.optString("uri");
			String mime = item.optString("mime");

			if (MimeUtil.isAudio(mime)) {
				String thumNailPath = item.optString("thumbnailPath");
				entryView.setImageResource(uri, R.drawable.audio);
			}
			try {
				// Cursor rows pass their position as well; the other branch uses the
				// single-argument form.
				entryView.setFileEntry(item, position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			entryView.mCheckBox.setVisibility(View.GONE);
		} else {
			entryView.setText(item.optString("name"));

			String text = item.optString("name");
			String uri = item.optString("uri");
			String mime = item.optString("mime");
			String thumNailPath = item.optString("thumbnailPath");

			// Image, video and audio mimes load the stored thumbnail path; any other type keeps
			// the music icon.
			if (MimeUtil.isImage(mime) || MimeUtil.isVideo(mime)
					|| MimeUtil.isAudio(mime)) {
				entryView.setImageResource(thumNailPath);
			} else {
				entryView.setImageResource(R.drawable.type_music);
			}

			try {
				entryView.setFileEntry(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			entryView.mCheckBox.setVisibility(View.GONE);
		}

		return entryView;
	}

	@Override
	public View createEmptyView(Context context) {
		LinearLayout emptyLayout = new LinearLayout(context);
		emptyLayout.setOrientation(LinearLayout.VERTICAL);

		TextView emptyText = new TextView(context, null,
				android.R.attr.textViewStyle);
		emptyText.setText("No folders in this directory");
		emptyLayout.addView(emptyText);

		ImageButton emptyButton = new ImageButton(context, null,
				android.R.attr.imageButtonStyle);
		emptyButton.setImageResource(android.R.drawable.ic_menu_revert);
		emptyLayout.addView(emptyButton);
		emptyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackClick();
			}
		});
		return emptyLayout;
	}

	@Override
	public View createErrorView(Context context, int errorCode) {
		return null;
	}

	@Override
	public void onBackClick() {
	}

	@Override
	public void onRetryClick() {
	}

	@Override
	public void onEntryClick(JSONObject item, View view) {
		try {
			// getString throws when name is absent, so such a tap does nothing.
			String title = item.getString("name");
			String mime = item.optString("mime");

			// If music
			if (MimeUtil.isAudio(mime)) {
				openAudio(getActivity(), title);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void openAudio(Context context, String song) {
		// The loop keeps the last audio song whose name matches, so with duplicate names the later
		// one is chosen; with no match the index stays -1 and is still passed on.
		int index = -1;

		for (int i = 0; i < songs.length(); i++) {
			JSONObject file = songs.optJSONObject(i);
			String fileMime = file.optString("mime");

			if (MimeUtil.isAudio(fileMime)) {
				String filename = file.optString("name");
				if (filename.equals(song)) {
					index = i;
				}
			}
		}

		// The whole array, non-audio entries included, is given together with an index into that
		// same array.
		ADATAMediaMusicPlayer.getInstance().setList(songs, index, true);
		Intent intentToPlayerView = new Intent(context,
				ADATAMusicPlayerActivity.class);

		Bundle bundle = new Bundle();
		// The provider type goes in a bundle under the same SongListBundle extra key that
		// SongListActivity reads.
		bundle.putInt("ProviderType", providerType);
		intentToPlayerView.putExtra("SongListBundle", bundle);
		context.startActivity(intentToPlayerView);
	}
}
