/*
 * Lists the device's photos, videos, music albums and documents as JSON for a provider interface.
 * The rows come either from the Android MediaStore or from a separate media database, chosen by
 * the local source recorded in _connect. _changeDirectory picks the category, and _list sends it
 * to a builder. Each builder walks a cursor, filters rows by MIME type and by whether their path
 * lies under the external or internal storage root, and fills a "list" array. Each built result is
 * saved into the StorageState for the current root, and the image, video and document builders
 * return that saved JSON instead of querying again when isRefresh reports it. The remaining
 * provider operations have empty bodies or return null.
 */
package com.alderix.otg.provider;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.provider.MediaStore.Video;
import android.util.Log;

import com.alderix.otg.AirElite;
import com.alderix.otg.ProviderFactory;
import com.alderix.otg.cgi.AirEliteCGI;
import com.alderix.otg.lib.ADATAutils.ADATAMimeUtils;
import com.alderix.otg.mainPicker.MainDevicePicker;
import com.alderix.otg.storage.StorageState;
import com.alderix.otg.storage.StorageState.MIMEStruct;
import com.alderix.otg.storage.StorageStore;
import com.alderix.otg.utils.ext.cache.ADATAImageCache;
import com.alderix.otg.utils.ext.client.provider.ADATAProvider;
import com.alderix.otg.utils.ext.client.provider.ADATAProviderException;
import com.alderix.otg.utils.ext.utils.MimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CursorProvider extends ADATAProvider{    
 
	/**
	 * Category name set by _changeDirectory ("Photo", "Album", "Video" or "Doc"); it must be set
	 * before _list, because _list calls equals on it.
	 */
	private String cursorDirectory;
	/**
	 * Set only when the factory reports an external path, so it stays null otherwise; the filters
	 * below treat a null tag as "no external storage".
	 */
	private String externalTag;
	private String externalPath;
	private String localPath;
	private String localTag;
	/**
	 * Source kind, "IsExternalProvider" or "IsSdProvider"; with any other value mediaSourceCovert
	 * returns no cursor and the storage helpers do nothing.
	 */
	private String localProvider;
	private int  mPageNumber = 0;	
	private static final String TAG = "CursorProvider";	
	
	@Override
	protected void _connect() throws ADATAProviderException 
	{		
		localProvider = MainDevicePicker.getInstance().getLocalMainDevice();		
		if(ProviderFactory.getInstance().getExternalPath() != null)
		{
			externalPath = ProviderFactory.getInstance().getExternalPath();
			// Tags drop the leading '/', so a root "/storage/x" gives "storage/x". A file
			// "/storage/x/a.jpg" then holds the tag at index 1, and the filters' "lastIndexOf(tag)
			// > 0" test passes.
			externalTag = externalPath.substring(1,externalPath.length());
		}		
		localPath = Environment.getExternalStorageDirectory().getAbsolutePath();	
		localTag = localPath.substring(1,localPath.length());
		// Adds to the current value, so each connect call accumulates the page index instead of
		// replacing it.
		mPageNumber += AirEliteCGI.getPageIndex();
	}

	@Override
	protected void _disconnect() throws ADATAProviderException 
	{
		
	}

	@Override
	protected void _createDirectory(String directoryName)throws ADATAProviderException 
	{
		
	}

	//列出目前目录
	@SuppressLint("NewApi")
	@Override
	protected JSONObject _list(boolean refresh) throws ADATAProviderException 
	{
		Log.d(TAG, "_listType:"+ cursorDirectory);
		Log.d(TAG, "_listType:"+ Media.EXTERNAL_CONTENT_URI);
		
		// Photo and Video share getCursor and differ only in URI and column names, while Album and
		// Doc have their own builders. Any other category returns null.
		return cursorDirectory.equals("Photo" ) ? getCursor(Media.EXTERNAL_CONTENT_URI, Media._ID, Media.TITLE, Media.MIME_TYPE, Media.DATA, Media.DATE_MODIFIED+" DESC") :
			   cursorDirectory.equals("Album" ) ? getAlbumCursor(Albums.EXTERNAL_CONTENT_URI, Albums.ALBUM) : 
			   cursorDirectory.equals("Video" ) ? getCursor(Video.Media.EXTERNAL_CONTENT_URI, Video.Media._ID, Video.Media.TITLE, Video.Media.MIME_TYPE, Video.Media.DATA, Video.Media.DATE_MODIFIED+" DESC") : 
			   cursorDirectory.equals("Doc") ? getDocCursor() : null;
	}
	
	private Cursor mediaSourceConvert(Uri media, String order)
	{
		// Always passes a null selection, so for the external source the whole table from
		// getAllData() is returned whatever the URI and sort order are.
		return mediaSourceCovert(media, null, null, null, order);
	}
	
	private Cursor mediaSourceCovert(Uri media, String[] projection, String selection,  String[] selectionArgs, String order)
	{
		Cursor	cursor = null;
		
		// The external source reads the media database held by StorageStore: a null selection
		// means all rows, otherwise the filtered query. The SD source queries the system
		// ContentResolver with the same arguments.
		if(localProvider.equals("IsExternalProvider"))
		{
			cursor = (selection == null)? 
							   StorageStore.getInstance().getMediaDB().getAllData() :
							   StorageStore.getInstance().getMediaDB().getAllData(media, projection, selection, selectionArgs, order);
		}
		else if(localProvider.equals("IsSdProvider"))
		{
			final ContentResolver contentResolver = AirElite.getInstance().getContentResolver(); 
			cursor = contentResolver.query(media, projection, selection, selectionArgs, order);
		}		
		return cursor;
	}
	
	private JSONObject getAlbumCursor(Uri albumsUri, String album)
	{		
		final JSONArray     albums   = new JSONArray();
		final JSONObject    content  = new JSONObject();		
		
		// The refresh state is checked here, but the album list is always rebuilt from the cursor.
		isRefresh("audio");
		Cursor cursor = mediaSourceConvert(Albums.EXTERNAL_CONTENT_URI, null);			
				
		List<String> lAlbum = new ArrayList<String>();
		try 
		{
			// A null or empty cursor leaves the album array empty, and the result still gets its
			// "list" and "mime" keys.
			if(cursor != null && cursor.getCount()> 0)
			{
				cursor.moveToFirst();
				
				// Because this is a do-while, each "continue" below jumps to the moveToNext
				// condition, so a skipped row still advances the cursor.
				do
				{
					final String albumName = cursor.getString(cursor.getColumnIndex(Albums.ALBUM));
					final String albumArtId = cursor.getString(cursor.getColumnIndex(Albums.ALBUM_ART));
					final String artist = cursor.getString(cursor.getColumnIndex(Albums.ARTIST));
					
					//如果是外接裝置 只保留音訊且不重複的專輯
					if(localProvider.equals("IsExternalProvider"))
					{	
						final String mimetype = cursor.getString(cursor.getColumnIndex(Audio.Media.MIME_TYPE));
						if(mimetype != null && ADATAMimeUtils.isAudio(mimetype))
				        {
							// For the external database, only the first row of each album name is
							// kept, and null names are dropped. For example, three audio rows of
							// album "A" give one entry.
							if(!isRepeatAlbum(lAlbum, albumName) && albumName != null)
							{
								lAlbum.add(albumName);
							}
							else
								continue;
				        }
						else
							continue;
					}
					
					//如果是外接裝置底下的檔案 要過濾SD底下的專輯
					if(MainDevicePicker.getInstance().getMainDevice().equals("IsExternalProvider"))
					{	
						// When the main device is external, each album is checked by its songs'
						// paths. The first song under the external tag and the first under the
						// local tag are recorded, and the album is kept only if it has a song on
						// the storage matching the current source.
						boolean SDFindSong = false, ExternalFindSong = false;
						String ExternalSongPath = null;
						String SDSongPath = null;
						JSONObject songsList = queryAlbumContent(albumName, albumArtId);
						// getAlbumSongNumber is re-evaluated each pass. It returns 0 when
						// queryAlbumContent built no "songs" key, so the loop body is skipped.
						for(int i = 0; getAlbumSongNumber(songsList) > i; i++)
						{							
							// With no external storage, only SD paths are looked for.
							if(externalTag == null)
							{
								if(SDSongPath == null && getAlbumSongPath(songsList, i).lastIndexOf(localTag) > 0)
									SDSongPath = getAlbumSongPath(songsList, i);																
							}
							else
							{
								// The first branch stops matching once an external path is found,
								// so later songs fall through to the SD test.
								if(ExternalSongPath == null && getAlbumSongPath(songsList, i).lastIndexOf(externalTag) > 0)
									ExternalSongPath = getAlbumSongPath(songsList, i);
								else if(SDSongPath == null && getAlbumSongPath(songsList, i).lastIndexOf(localTag) > 0)
									SDSongPath = getAlbumSongPath(songsList, i);
							}
						}
						
						if(localProvider.equals("IsExternalProvider"))
						{
							// 如果找到的歌是在Extenal Provider裡的話，即表示此專輯在外部裝置裡面
							if(ExternalSongPath != null && ExternalSongPath.lastIndexOf(externalTag) > 0)
							{ 
								ExternalFindSong = true;
							}
							if(!ExternalFindSong)//外接 但是沒有
								continue;
						}
						else if(localProvider.equals("IsSdProvider"))
						{
							// 如果找到的歌的路徑是在SD卡上										
							if(SDSongPath != null)									
							{
								// With no external tag, any recorded SD path counts. Otherwise the
								// path is tested again against the local tag.
								if(externalTag == null)
								{
									SDFindSong = true;
								}
								else if(SDSongPath.lastIndexOf(localTag) > 0)
								{
									SDFindSong = true;
								}																	
							}
							
							if(!SDFindSong)	
								continue;
						}
					}
				
					JSONObject albumItem = new JSONObject();
					albumItem.put("name", albumName);
					albumItem.put("mime", "audio/mpeg");
					albumItem.put("album_artist", artist);
					// The album-art value serves as the thumbnail key. The same key is used by
					// ADATAImageCache below and by queryAlbumContent for each song.
					albumItem.put("thumbnailPath", albumArtId);
					
					if(albumArtId != null)
					{
						Drawable drawable = null;
						// A null drawable is still cached when the art file is missing, so the key
						// is present either way.
						if(new File(albumArtId).isFile() && new File(albumArtId).exists())						
							drawable = Drawable.createFromPath(albumArtId);							
						ADATAImageCache.getInstance().add(albumArtId, drawable);						
					}
					
					albums.put(albumItem);
				}while(moveToNext(cursor));
				
				Log.d(TAG, "File1:{" + albums.toString() + "}");
			}					
			content.put("list",  albums);
			content.put("mime",  "audio");
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			if(cursor != null) 
				cursor.close();
		}		
		if(cursor != null) 
			cursor.close();
		// The album list is stored under the current root even though the cached copy is not read
		// back here.
		backupToStorageStore(content);		
		return content;
	}
	
	/**
	 * Returns {"songs":[...]} with title, mime, uri and thumbnailPath for each audio row of the
	 * named album. When the query gives no cursor, or a JSON error occurs, the object has no
	 * "songs" key.
	 */
	private JSONObject queryAlbumContent(String album, String thumAlbumId)
	{
		Cursor cursor;
		final String[] selectedField = {Audio.Media.TITLE, Audio.Media.MIME_TYPE, Audio.Media.DATA};
        // The album name is bound as a "?" argument rather than put into the SQL text, so quotes
        // in the name need no escaping.
        final String   selection     = Audio.Media.ALBUM + "=?";
        final String[] parameter     = { album };
		
		cursor = mediaSourceCovert(Audio.Media.EXTERNAL_CONTENT_URI, selectedField, selection, parameter, null);		
		final JSONArray  songs       = new JSONArray();
		final JSONObject content     = new JSONObject();
		
		if(cursor != null)
		{
			try
			{
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();				
					do
					{					
						int mimeColumn = cursor.getColumnIndexOrThrow(Media.MIME_TYPE);
						final String mime = cursor.getString(mimeColumn);
						// Rows with a null or non-audio MIME type are skipped, so the count may be
						// below the cursor's row count.
						if (mime != null)	
						{
							if (ADATAMimeUtils.isAudio(mime))
							{
								final String title = cursor.getString(cursor.getColumnIndex(selectedField[0]));
								final JSONObject song = new JSONObject();
								song.put("title", title);
								song.put("mime", mime);
								
								int uriColumn = cursor .getColumnIndexOrThrow(Media.DATA);
								final String uri = cursor.getString(uriColumn);
				                song.put( "uri", uri);																	
								// Every song carries the album's art path, not its own.
								song.put("thumbnailPath", thumAlbumId);							
								songs.put(song);
							}
						}					
					}while(moveToNext(cursor));
				}
				content.put("songs", songs);	
			}
			catch(JSONException e)
			{
				if(cursor != null)
					cursor.close();
			}
		}
		if(cursor != null)
			cursor.close();
		
		return content;
	}
	
	/**
	 * Returns 0 when the object has no "songs" array, because the JSONException is caught and
	 * length keeps its initial value.
	 */
	private int getAlbumSongNumber(JSONObject ContentList)
	{
		JSONArray array;
		int length = 0;
		try 
		{
			array = ContentList.getJSONArray("songs");
			length = array.length();
		} 
		catch (JSONException e) 
		{			
			e.printStackTrace();
		}
		return length;
	}
	
	private String getAlbumSongPath(JSONObject ContentList, int index)
	{
		JSONArray array;
		String songFindPath = null;
		try 
		{
			array = ContentList.getJSONArray("songs");
			JSONObject obj = array.optJSONObject(index);
			songFindPath = obj.optString("uri");						
		} 
		catch (JSONException e) 
		{			
			e.printStackTrace();
		}		
		// Expects a valid index; an entry without a "uri" key (a song with no path) gives "", which
		// matches no storage tag.
		return songFindPath.toString();
	}
	
	/**
	 * Linear scan with exact, case-sensitive matching. A null newAlbum never matches, because
	 * equals(null) is false.
	 */
	private boolean isRepeatAlbum(List<String> la, String newAlbum)
	{
		for(String album: la)
		{
			if(album.equals(newAlbum))
				return true;
		}
		return false;
	}
	
	@SuppressLint({"InlinedApi", "NewApi"})
	@SuppressWarnings({ "unused", "null" })
	private JSONObject getDocCursor()
	{
		Cursor cursor = null;		
		final JSONArray  docs    = new JSONArray();
		final JSONObject content = new JSONObject();
				
		// If the stored text data is marked as refreshable, the saved JSON is returned and the
		// media database is not queried.
		if(isRefresh("text"))
		{
			return findDataFromStorage("text");		
		}
		else
		{		
			ContentResolver contentResolverEx = AirElite.getInstance().getContentResolver();
			// Queries the MediaStore files table for external storage, newest first by
			// modification time. A document is then any row whose MIME type is not audio, image or
			// video; rows with a null MIME type are dropped.
			Uri filesUri = MediaStore.Files.getContentUri("external");
			
			final String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";		
			cursor = mediaSourceConvert(filesUri, sortOrder);
			
			try
			{
				if(cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();					
					do
					{		
						final int docColumn     = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
						final String uri     = cursor.getString(docColumn);
						
						final int mimeColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
						final String mime    = cursor.getString(mimeColumn);
						
						final int modifiedColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);
			            final String modified    = cursor.getString(modifiedColumn);
												
						if(mime != null)
						{
							if(!ADATAMimeUtils.isAudio(mime) && !ADATAMimeUtils.isImage(mime) && !ADATAMimeUtils.isVideo(mime))
							{		
								//如果是外接裝置底下的檔案 要過濾SD底下的檔案
								if(MainDevicePicker.getInstance().getMainDevice().equals("IsExternalProvider"))
								{
									if(localProvider.equals("IsExternalProvider"))
									{
										// The external source keeps only paths under the external
										// root, and the SD source keeps only paths under the
										// internal root. A "continue" here still advances the
										// cursor through the do-while condition.
										if(externalTag == null || uri.lastIndexOf(externalTag) <= 0)
											continue;
									}
									else if(localProvider.equals("IsSdProvider"))
									{									
										if(uri.lastIndexOf(localTag) <= 0)
											continue;
									}
								}
								docs.put(integrateDocList(cursor, uri, mime, modified));
							}
						}
					}while(moveToNext(cursor));
				}
				content.put("list",  docs);
				content.put("mime", "text");
			}
			catch(JSONException e)
			{
				e.printStackTrace();	
				if(cursor != null)
					cursor.close();	
			}
			
			if(cursor != null)
				cursor.close();
			backupToStorageStore(content);			
			return content;
		}		
	}
	
	/**
	 * Builds the display name from the TITLE column plus the path's extension. For title "report"
	 * and path ".../report.pdf", that gives "report.pdf". The MIME type is then guessed from that
	 * name, not taken from the cursor.
	 */
	private JSONObject integrateDocList(Cursor cursor, String resource, String mime, String modified)
	{
		final String title   = cursor.getString(cursor.getColumnIndex(Audio.Media.TITLE));
		// If the path has no '.', lastIndexOf gives -1 and substring(0) yields the whole path as
		// the "extension".
		final String extension = resource.substring(resource.lastIndexOf(".") + 1);
		final String name = title + "." + extension;
		
		String doc = MimeUtil.getMimeTypeFromFilename(name);
		JSONObject file = new JSONObject();		
		try
		{
			file.put("name", name);
			file.put("mime", doc);
			file.put("uri", resource);
			file.put("date_modify", modified);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return file;
	}
	
	private JSONObject getCursor(Uri source, String id , String title, String mime, String uriResource, String order)
	{
		Cursor cursor = null;
		final JSONArray       list    = new JSONArray();
		final JSONObject      content = new JSONObject();	
			
		// Photo and Video each have their own cache check. Here Media is Images.Media, so the
		// Photo call matches this branch.
		if(Images.Media.EXTERNAL_CONTENT_URI.equals(source))
		{
			if(isRefresh("image"))
			{
				return findDataFromStorage("image");							
			}
		}
		else if(Video.Media.EXTERNAL_CONTENT_URI.equals(source))
		{
			if(isRefresh("video"))
			{
				return findDataFromStorage("video");								
			}
		}
		
		cursor = mediaSourceConvert(source, order);
		
		if(cursor != null)
		{
			// The loop is a for over totalCount, not a cursor loop, so each path that keeps going
			// must call moveToNext itself before continue, or the next pass would reread the same
			// row.
			cursor.moveToFirst();
			
			final int totalCount = cursor.getCount();
			Log.d(TAG, "totalCount:"+totalCount);
							
			try
			{
				for(int index = 0; index < totalCount; index++)
				{
					int nameColumn =cursor.getColumnIndexOrThrow(title);
					int resourceColumn = cursor.getColumnIndexOrThrow(uriResource);
					int idColumn = cursor.getColumnIndexOrThrow(id);
					int mimeColumn = cursor.getColumnIndexOrThrow(mime);
					
					final int selection  =cursor.getInt(idColumn);
					int modifyColumn = cursor.getColumnIndexOrThrow(Media.DATE_MODIFIED);
					final String get_name = cursor.getString(nameColumn);
					final String get_mime = cursor.getString(mimeColumn);
					final String resource = cursor.getString(resourceColumn);
					final String modified = cursor.getString(modifyColumn);
                    
					if(get_mime != null)
					{
						// Text and audio rows are dropped first. A row is then kept only if its
						// MIME class matches the requested source: images for the images URI,
						// videos for the video URI.
						if(ADATAMimeUtils.isText(get_mime) || ADATAMimeUtils.isAudio(get_mime))        			
						{
							moveToNext(cursor);
							continue;
						}
						
						if (((Images.Media.EXTERNAL_CONTENT_URI.equals(source)) &&
                    	    ADATAMimeUtils.isImage(get_mime)) ||
                    	    ((Video.Media.EXTERNAL_CONTENT_URI.equals(source)) &&
                    	    ADATAMimeUtils.isVideo(get_mime)))
                        {
							//如果是外接裝置 把SD讀出來的檔案過濾掉
							if(MainDevicePicker.getInstance().getMainDevice().equals("IsExternalProvider"))
							{
								if(localProvider.equals("IsExternalProvider"))
								{
									if(externalTag == null)
										continue;
									
									if(resource.lastIndexOf(externalTag) > 0)
									{
										
									}else{
										moveToNext(cursor);
										continue;
									}
								}
								else if(localProvider.equals("IsSdProvider"))
								{
									if(resource.lastIndexOf(localTag) <= 0)
									{
										moveToNext(cursor);
										continue;
									}
										
								}
							}
							
							JSONObject file = new JSONObject();
        					// The name is the last path segment, for example "/a/b/IMG_1.jpg"
        					// gives "IMG_1.jpg". thumbnailPath is the title with "thumb" appended.
        					file.put("name", resource.substring(resource.lastIndexOf("/") + 1));
        					file.put("mime", get_mime);
        					file.put("uri", resource);
        					file.put("date_modify", modified);        					
        					file.put("thumbnailPath", get_name + "thumb");        					
        					list.put(file);  
                        }
					}				
					moveToNext(cursor);
				}
				
				// The result also gets "isRoot" true, and its "mime" is chosen from the source
				// URI.
				content.put("isRoot",true);
				content.put("list",  list);
				
				if(Images.Media.EXTERNAL_CONTENT_URI.equals(source))
				{
					content.put("mime", "image");
				}
				else if(Video.Media.EXTERNAL_CONTENT_URI.equals(source))
				{
					content.put("mime", "video");
				}
			}
			catch (JSONException e)
			{
				Log.d(TAG, "Error");
				e.printStackTrace();
				if (cursor != null)
				{
					cursor.close();
				}
			}
			if(cursor != null)
				cursor.close();
			// Stores the built list for the current root, which later lets findDataFromStorage
			// return it without a new query.
			backupToStorageStore(content);
			
			return content;
		}
		else
		{
			// A null cursor yields null, unlike the empty list returned by the album and document
			// builders.
			return null;
		}
	}	
	
	private void findThumbnail(ContentResolver contentResolverEx, int selection, String resource)
	{
		// Two passes: the first asks only for the bitmap bounds through inJustDecodeBounds. The
		// sample size is then worked out for a 120x120 target, and the second call decodes with
		// it. The video thumbnail API is used when the current category is "Video", otherwise the
		// image API.
		final Options optionsEx = new Options();
		optionsEx.inJustDecodeBounds = true;
		Bitmap thumBitmapEx;
		if(cursorDirectory.equals("Video"))
			thumBitmapEx = Video.Thumbnails.getThumbnail(contentResolverEx, selection , Thumbnails.MICRO_KIND, optionsEx);
		else
			thumBitmapEx = Thumbnails.getThumbnail(contentResolverEx, selection , Thumbnails.MICRO_KIND, optionsEx);
        optionsEx.inSampleSize = calculateInSampleSize(optionsEx, 120, 120);
        optionsEx.inJustDecodeBounds = false;
        if(cursorDirectory.equals("Video"))
        	thumBitmapEx = Video.Thumbnails.getThumbnail(contentResolverEx, selection, Thumbnails.MICRO_KIND , optionsEx);	                            	
        else
        	thumBitmapEx = Thumbnails.getThumbnail(contentResolverEx, selection, Thumbnails.MICRO_KIND , optionsEx);
        // The thumbnail is cached under the file's path.
        ADATAImageCache.getInstance().add(resource, new BitmapDrawable(thumBitmapEx));
	}
	
	/**
	 * Returns the smaller of the rounded height and width ratios, or 1 if the image already fits.
	 * For a 480x640 image and a 120x120 target: heightRatio = round(4.0) = 4, widthRatio =
	 * round(5.33) = 5, so the result is 4.
	 */
	public static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight)
	{
		//RAW image height
        final int height = options.outHeight;
        //RAW image width
        final int width = options.outWidth;
        
        int inSampleSize = 1;
        
        if(height > reqHeight || width > reqWidth)
        {
        	//Calculate ratios of height and width to requested height and width
        	final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
        	
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;            
        }
        
        return inSampleSize;
	}
	
	/**
	 * Looks up the StorageState for the current root and reports whether its entry for this MIME
	 * kind is marked for refresh. It returns false when no entry exists for that kind. Expects the
	 * storage list to hold a state for the current path, since the lookup result is used without a
	 * null check.
	 */
	private boolean isRefresh(String mime)
	{
		if(localProvider.equals("IsExternalProvider"))
		{
			final StorageState storage = StorageStore.getInstance().getStorageList().get(externalPath);
			Log.d(TAG, "Storage:"+storage);
			final MIMEStruct data = storage.findMimeData(mime);
			if(data != null)
			{
				return storage.isRefreshMime(mime);
			}
		}
		else if(localProvider.equals("IsSdProvider"))
		{
			final StorageState storage = StorageStore.getInstance().getStorageList().get(localPath);
			final MIMEStruct data = storage.findMimeData(mime);
			if(data != null)
			{
				return storage.isRefreshMime(mime);
			}
		}		
		return false;
	}
	
	/**
	 * Returns the JSON last saved for this MIME kind under the current root, or null when none is
	 * recorded or the source kind is unknown.
	 */
	private JSONObject findDataFromStorage(String mime)
	{
		if(localProvider.equals("IsExternalProvider"))
		{
			final StorageState storage = StorageStore.getInstance().getStorageList().get(externalPath);
			final MIMEStruct data = storage.findMimeData(mime);
			if(data != null)
			{
				return storage.findMimeData(mime).getMimeList();
			}
		}
		else if(localProvider.equals("IsSdProvider"))
		{
			final StorageState storage = StorageStore.getInstance().getStorageList().get(localPath);
			final MIMEStruct data = storage.findMimeData(mime);
			if(data != null)
			{
				return storage.findMimeData(mime).getMimeList();
			}
		}		
		return null;
	}
	
	/**
	 * Saves a builder's result into the current root's StorageState. Nothing is saved if the
	 * storage list has no state for that path.
	 */
	private void backupToStorageStore(JSONObject data)
	{				
		if(localProvider.equals("IsExternalProvider"))
		{
			final StorageState storage = StorageStore.getInstance().getStorageList().get(externalPath);
			if(storage != null)
			{
				storage.setMimeDataToStore(data);
			}
		}
		else if(localProvider.equals("IsSdProvider"))
		{
			final StorageState storage = StorageStore.getInstance().getStorageList().get(localPath);
			if(storage != null)
			{
				storage.setMimeDataToStore(data);
			}
		}
	}

	@Override
	protected void _changeDirectory(String directoryName)throws ADATAProviderException
	{
		// Only stores the name; the category is read later by _list and findThumbnail.
		cursorDirectory = directoryName;
	}

	@Override
	protected void _delete(List<JSONObject> objects) throws ADATAProviderException 
	{
		
	}	

	@Override
	protected void _move(List<JSONObject> objects)throws ADATAProviderException 
	{
		
	}

	@Override
	protected void _parentDirectory() throws ADATAProviderException 
	{
		
	}

	@Override
	protected JSONObject _search(String filter)throws ADATAProviderException 
	{
		return null;
	}

	@Override
	protected JSONObject _sort(Comparator<JSONObject> comparator) throws ADATAProviderException 
	{
		return null;
	}
	
	/**
	 * Any exception from the cursor is printed and treated as "no more rows", so loops that use
	 * this helper end instead of throwing.
	 */
	private boolean moveToNext(Cursor cursor)
	{
		boolean moved;
		try
		{
			moved = cursor.moveToNext();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		return moved;
	}
}
