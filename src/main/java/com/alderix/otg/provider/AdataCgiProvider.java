/*
 * Lists gateway storage over its CGI as JSON for the ADATAProvider base class. _changeDirectory
 * turns a directory name into a request URL held in mDirectory. _list needs that URL set first: it
 * fetches the URL with HTTP basic credentials and hands the body to one of two parsers, chosen by
 * whether the URL is the album URL. parseCGI maps each file entry to a name, WebDAV uri, mime type
 * and thumbnail path, while parseAlbumCGI maps each album to a name, artist, songs and a thumbnail
 * from its first song. Creating, moving and deleting do nothing here, and sorting and searching
 * return null.
 */
package com.alderix.otg.provider;

import android.annotation.SuppressLint;

import com.alderix.otg.AirElite;
import com.alderix.otg.Webdav;
import com.alderix.otg.cgi.AirEliteCGI;
import com.alderix.otg.utils.ext.client.provider.ADATAProvider;
import com.alderix.otg.utils.ext.client.provider.ADATAProviderException;
import com.alderix.otg.utils.ext.utils.MimeUtil;
import com.alderix.otg.utils.ext.utils.UrlUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AdataCgiProvider extends ADATAProvider {

	/**
	 * Holds the request URL for the next _list, not a path. It stays null until _changeDirectory
	 * runs, and parseCGI copies it into "currentDir".
	 */
	String mDirectory;

	/**
	 * Each _list call builds its own HTTP client, so there is no connection to open or close here.
	 */
	@Override
	protected void _connect() throws ADATAProviderException {
	}

	@Override
	protected void _disconnect() throws ADATAProviderException {
	}

	@Override
	protected void _changeDirectory(String directory)
			throws ADATAProviderException {
		StringBuilder builder = new StringBuilder();
		// "Album" selects the album CGI. Any other name is placed between the list prefix and
		// list_prefix without encoding, so "DCIM" becomes getListPrefix(ip) + "DCIM" +
		// list_prefix.
		if (directory.equals("Album")) {
			builder.append(AirEliteCGI.getAlbum(AirElite.gatewayIP));
			mDirectory = builder.toString();
		} else {
			builder.append(AirEliteCGI.getListPrefix(AirElite.gatewayIP));
			builder.append(directory);
			builder.append(AirEliteCGI.list_prefix);
			mDirectory = builder.toString();
		}
	}

	@Override
	protected void _parentDirectory() throws ADATAProviderException {

	}

	@SuppressLint("NewApi")
	@Override
	protected JSONObject _list(boolean refresh) throws ADATAProviderException {
		
		// retJSON is returned empty when the status is not 200 or the body fails to parse. Only
		// network and protocol errors raise ADATAProviderException.
		JSONObject retJSON = new JSONObject();
		JSONArray list  = new JSONArray();
		
		DefaultHttpClient httpclient = new DefaultHttpClient();
		Credentials creds = new UsernamePasswordCredentials("admin", "admin");
        // Basic credentials accepted for any host and port.
        httpclient.getCredentialsProvider ().setCredentials (new AuthScope(AuthScope.ANY_HOST,AuthScope.ANY_PORT), creds);

		try {
			HttpUriRequest request = new HttpGet(mDirectory);
			HttpResponse httpResponse = httpclient.execute(request);
			StatusLine statusLine = httpResponse.getStatusLine();
			// Any status other than 200 only closes the body stream, and no exception is thrown.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent(), "UTF-8"));

				StringBuilder builder = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					// Lines are joined again with "\n". Line breaks between JSON tokens are
					// whitespace, so the parse is unaffected.
					builder.append(line).append("\n");
				}
				
				// The album URL is built again from the current gatewayIP, so it matches only if
				// that IP has not changed since _changeDirectory.
				if(mDirectory.equals(AirEliteCGI.getAlbum(AirElite.gatewayIP))){
					parseAlbumCGI(list,retJSON,builder);
				}else{
					parseCGI(list, retJSON, builder);
				}
				
			} else {
				httpResponse.getEntity().getContent().close();
			}
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
			throw new ADATAProviderException("Client Protocol Exception");
		} catch (IOException e1) {
			e1.printStackTrace();
			throw new ADATAProviderException("IO Exception");
		}
		

		return retJSON;
	}

	/**
	 * The body must hold data.list. "currentDir" and "list" are put only after the loop, so any
	 * JSONException leaves retJSON empty.
	 */
	private void parseCGI(JSONArray list,JSONObject retJSON, StringBuilder builder) {
		
		JSONTokener jsonTokenizer = new JSONTokener(
				builder.toString());
		
		JSONObject returnJSONObject;
		try {
			returnJSONObject = new JSONObject(jsonTokenizer);
			JSONObject data = returnJSONObject.getJSONObject("data");
			JSONArray fileList = data.getJSONArray("list");

			for (int i = 0; i < fileList.length(); i++) {
				JSONObject json_data = fileList.optJSONObject(i);
				// mime comes from "Name", while uri and thumbnailPath both use the encoded "Path".
				// For example, Path "/a" gives the WebDAV prefix plus the encoded "/a", and the
				// thumbnail prefix plus the same text plus ".jpg".
				String filename = json_data.optString("Name");
				String uri = Webdav.getPrefix(AirElite.gatewayIP)
						+ UrlUtil.encodePath(json_data.optString("Path"));
				String mime = MimeUtil.getMimeTypeFromFilename(filename);
				String thumb = Webdav.getThumbnailPrefix(AirElite.gatewayIP)
						+ UrlUtil.encodePath(json_data.optString("Path"))
						+ ".jpg";

				JSONObject file = new JSONObject();
				file.put("name", filename);
				file.put("uri", uri);
				file.put("mime", mime);
				file.put("thumbnailPath", thumb);
				// Every entry starts unselected.
				file.put("isSelect", false);

				list.put(file);
			}

			retJSON.put("currentDir", mDirectory);
			retJSON.put("list", list);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	private void parseAlbumCGI(JSONArray list,JSONObject retJSON, StringBuilder builder) {
		
		JSONTokener jsonTokenizer = new JSONTokener(
				builder.toString());
		
		JSONObject returnJSONObject;
		try {
			returnJSONObject = new JSONObject(jsonTokenizer);
			
			JSONObject data = returnJSONObject.optJSONObject("data");
			
			// With no "data" or no "albums" the result is an empty list marked as root. A missing
			// "songs", or an album with no songs, throws JSONException and the reply gives no list.
			if(data != null){
				JSONArray albums = data.optJSONArray("albums");
			
				for (int i = 0; albums != null && i < albums.length(); i++) {
					JSONObject json_data = albums.getJSONObject(i);
					String name =  json_data.getString("album");
					String artist = json_data.getString("album_artist");
					JSONArray songs = json_data.getJSONArray("songs");
					// the first song supplies the album's mime type and cover thumbnail
					JSONObject first_song = songs.getJSONObject(0);
					
					String mime = MimeUtil.getMimeTypeFromFilename(first_song.optString("path"));
					String thumb = Webdav.getThumbnailPrefix(AirElite.gatewayIP)
							+ UrlUtil.encodePath(first_song.optString("path"))
							+ ".jpg";
	
					JSONObject file = new JSONObject();
					file.put("name", name);
					file.put("artist", artist);
					file.put("mime", mime);
					file.put("thumbnailPath", thumb);
					// The songs array is put into the entry as it came, so each song's fields pass
					// through without being mapped.
					file.put("songs", songs);
					
	
					list.put(file);
				}
			}
			// Unlike parseCGI, this marks the result as root and sets no "currentDir".
			retJSON.put("isRoot", true);
			retJSON.put("list", list);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void _createDirectory(String directoryName)
			throws ADATAProviderException {
	}

	@Override
	protected JSONObject _sort(Comparator<JSONObject> comparator)
			throws ADATAProviderException {
		return null;
	}

	@Override
	protected JSONObject _search(String keyword) throws ADATAProviderException {
		return null;
	}

	@Override
	protected void _move(List<JSONObject> moveObjects)
			throws ADATAProviderException {
	}

	@Override
	protected void _delete(List<JSONObject> deleteoObjects)
			throws ADATAProviderException {
	}

}
