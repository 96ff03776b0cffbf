/*
 * Exposes the local file system under a root directory as a provider. _connect picks root from the
 * "root" option or from external storage, and the list, sort and search methods read the directory
 * formed by root plus currentWorkingDirectory. They return JSON whose "list" holds folder entries
 * first, then file entries. Each file entry carries its name, its absolute path as uri, a MIME
 * type derived from the file name and the modification date. Move and delete work on absolute
 * paths and then remove matching MediaStore rows. root is set by _connect and cleared by
 * _disconnect, so the directory operations need a connect first.
 */
package com.alderix.otg.utils.ext.client.provider;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.alderix.otg.utils.ext.cache.ADATAImageCache;
import com.alderix.otg.utils.ext.utils.LogUtil;
import com.alderix.otg.utils.ext.utils.MimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADATASdcardProvider extends ADATAProvider {

	/**
	 * Base directory that every path is built from; null before _connect and after _disconnect.
	 */
	private File root;

	/**
	 * Supplies the ContentResolver used for the MediaStore queries in scanFile and in the
	 * thumbnail lookup.
	 */
	Context mContext;

	public ADATASdcardProvider(Context context) {
		mContext = context;
	}

	/**
	 * Uses the "root" entry of the inherited mInfo when present. Otherwise it refuses only when
	 * the storage state is MEDIA_REMOVED; other states still fall through to the external storage
	 * directory.
	 */
	@Override
	protected void _connect() throws ADATAProviderException {

		// A missing root gives null, so connect falls back to external storage.
		String rootPath = mInfo.optString("root", null);

		if (rootPath != null) {
			root = new File(rootPath);
		} else {
			 if (Environment.getExternalStorageState()
			 .equals(Environment.MEDIA_REMOVED)) {
			 throw new ADATAProviderException(
			 "External Storage is Removed");
			 }
			root = Environment.getExternalStorageDirectory();
		}

		LogUtil.d("root " + root.getAbsolutePath());

	}

	@Override
	protected void _disconnect() throws ADATAProviderException {
		root = null;
	}

	/**
	 * Only validates the target and never updates currentWorkingDirectory itself. Parent + "/" +
	 * name rebuilds root's own path, then the relative parts are appended, so root /sdcard,
	 * currentWorkingDirectory "/A" and directory "/B" give /sdcard/A/B. It throws when the target
	 * is missing or is a plain file.
	 */
	@Override
	protected void _changeDirectory(String directory)
			throws ADATAProviderException {
		File target = new File(root.getParent() + "/" + root.getName()
				+ currentWorkingDirectory + directory);

		if (target.exists()) {
			if (target.isDirectory()) {

			} else {
				throw new ADATAProviderException("\"" + directory
						+ "\" is Not Directory");
			}
		} else {
			throw new ADATAProviderException("\"" + directory + "\" not Exist");
		}
	}

	@Override
	protected void _parentDirectory() throws ADATAProviderException {

	}

	/**
	 * Folders and files are collected into separate arrays and then copied into one list with
	 * folders first. Each group keeps listFiles order. currentDir echoes the resolved path, and
	 * isRoot is added only when the inherited rootDirectory() reports true.
	 */
	@SuppressLint("NewApi")
	@Override
	protected JSONObject _list(boolean refresh) throws ADATAProviderException {
		JSONObject content = new JSONObject();
		JSONArray folders = new JSONArray();
		JSONArray files = new JSONArray();
		File target = new File(root.getParent() + "/" + root.getName()
				+ currentWorkingDirectory);
		System.out.print("target" + target.getAbsolutePath());
		// listFiles returns null when the target is missing, is not a directory, or cannot be
		// read; that is raised as an error.
		File localFiles[] = target.listFiles();
		if (localFiles == null)
			throw new ADATAProviderException("\"" + currentWorkingDirectory + "\" cannot be listed");
		System.out.print("localFiles length = " + localFiles.length);
		try {
			for (int i = 0; i < localFiles.length; i++) {
				File localFile = localFiles[i];
				String name, mime, uri;
				// Folder entries carry only name, isDirectory and uri; there is no mime or date.
				if (localFile.isDirectory()) {

					JSONObject folder = new JSONObject();
					folder.put("name", localFile.getName());
					folder.put("isDirectory", true);
					uri = localFile.getAbsolutePath();

					folder.put("uri", uri);
					folders.put(folder);

				} else {

					name = localFile.getName();

					uri = localFile.getAbsolutePath();

					mime = MimeUtil.getMimeTypeFromFilename(name);

					JSONObject file = new JSONObject();
					file.put("name", localFile.getName());
					file.put("uri", uri);
					file.put("mime", mime);
					file.put("date", new Date(localFile.lastModified()));
					if (MimeUtil.isAudio(mime)) {
						String AlbumName, Artis, bitrate;
						// MediaMetadataRetriever needs API 10 and the bitrate key needs API 14. A
						// failure while reading is swallowed for that file only, so the listing
						// goes on. A null tag value makes JSONObject.put drop that key rather than
						// store null.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
							MediaMetadataRetriever mmr = new MediaMetadataRetriever();
							try {
								mmr.setDataSource(localFile
										.getAbsolutePath());
								AlbumName = mmr
										.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
								Artis = mmr
										.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
								file.put("AlbumName", AlbumName);
								file.put("Artis", Artis);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
									bitrate = mmr
											.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
									file.put("bitrate", bitrate);
								}

							}

							catch (Exception e) {

								e.printStackTrace();
							}
							// The "id3" marker is added whenever the API check passes, even if
							// reading the metadata failed.
							file.put("MusicCover", "id3");
						}
					}
					// The key is the file name plus "thumb", so "a.jpg" gives "a.jpgthumb". _sort
					// and _search cache a thumbnail under this same key, but this method only
					// records the key and generates nothing.
					if (MimeUtil.isImage(mime) || MimeUtil.isVideo(mime)) {
						/**
						 * get image or video thumbnail
						 */
						file.put("thumbnailPath", localFile.getName()
								+ "thumb");
					}
					files.put(file);
				}
			}
			JSONArray list = new JSONArray();
			for (int i = 0; i < folders.length(); i++) {
				list.put(folders.get(i));
			}
			for (int i = 0; i < files.length(); i++) {
				list.put(files.get(i));
			}
			content.put("list", list);
			content.put("currentDir", root.getParent() + "/" + root.getName()
					+ currentWorkingDirectory);

			if (rootDirectory())
				content.put("isRoot", true);

		} catch (JSONException e) {
			e.printStackTrace();
			// JSON failures are reported as a provider exception, so callers see one error type.
			throw new ADATAProviderException("JSON Exception");
		}
		return content;
	}

	/**
	 * Entries are renamed in list order to the path in "destinationPath". The first failed rename
	 * throws, and the renames before it are left in place. No MediaStore update is made for moved
	 * files.
	 */
	@Override
	protected void _move(List<JSONObject> listFilesToMove)
			throws ADATAProviderException {
		/**
		 * move file rename file name
		 */
		JSONObject jsonObject;
		for (Iterator<JSONObject> iterator = listFilesToMove.iterator(); iterator
				.hasNext();) {
			jsonObject = iterator.next();
			String filePath = jsonObject.optString("uri");
			String fileRename = jsonObject.optString("destinationPath");
			File sourceFile = new File(filePath);
			// The destination is taken verbatim from "destinationPath"; a failed rename raises an
			// error.
			if (sourceFile.renameTo(new File(fileRename))) {
				LogUtil.e("Rename Success");

			} else {
				throw new ADATAProviderException("\"" + filePath + "\" not Moved");
			}

		}
	}

	/**
	 * Directories are removed recursively through deleteImpl. A file has its MediaStore rows
	 * cleaned only after a successful delete. A failed delete is silently skipped and raises no
	 * exception.
	 */
	@Override
	protected void _delete(List<JSONObject> listFilesToDelete)
			throws ADATAProviderException {
		JSONObject jsonObject;
		for (Iterator<JSONObject> iterator = listFilesToDelete.iterator(); iterator
				.hasNext();) {
			jsonObject = iterator.next();
			String filePath = jsonObject.optString("uri");
			File deletFile = new File(filePath);

			if (deletFile.isDirectory()) {// delete folder

				deleteImpl(deletFile);
			} else {
				if (deletFile.delete()) {
					LogUtil.e("Delete Success");
					scanFile(deletFile.getAbsolutePath());
				}
			}

		}
	}

	/**
	 * Chooses the MediaStore collection from the MIME type of the file name: images, audio or
	 * video, else the generic external Files collection, which needs API 11 (hence NewApi).
	 */
	@SuppressLint("NewApi")
	public void scanFile(String deletepath) {

		File scanFile = new File(deletepath);
		String mime = MimeUtil.getMimeTypeFromFilename(scanFile.getName());
		if (MimeUtil.isImage(mime)) {
			deleteFormCursor(
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"_id", "_data", scanFile);
		} else if (MimeUtil.isAudio(mime)) {
			deleteFormCursor(
					android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					"_id", "_data", scanFile);
		} else if (MimeUtil.isVideo(mime)) {
			deleteFormCursor(
					android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					"_id", "_data", scanFile);
		} else {
			deleteFormCursor(MediaStore.Files.getContentUri("external"),
					"_id", "_data", scanFile);
		}
	}

	/**
	 * Queries the rows whose _data column equals the file's absolute path. It then deletes each
	 * row by its id with the same selection. Exceptions inside the loop are swallowed, and the
	 * cursor is closed in finally.
	 */
	private void deleteFormCursor(Uri uri, String columnID,
			String columnData, File file) {
		ContentResolver cr = mContext.getContentResolver();
		Cursor cursor = cr.query(uri, null, columnData + "=?",
				new String[] { file.getAbsolutePath() }, null);
		cursor.moveToFirst();
		int count = cursor.getCount();
		try {
			for (int i = 0; i < count; i++) {
				int columnIndex = cursor.getColumnIndexOrThrow(columnID);
				long id = cursor.getLong(columnIndex);
				if (columnIndex != -1) {
					// The row URI is the collection URI plus "/" plus the id, so id 42 in the
					// images collection becomes ".../images/media/42".
					Uri file_path_delet = Uri.parse(uri.toString() + "/" + id);
					cr.delete(file_path_delet, columnData + "=?",
							new String[] { file.getAbsolutePath() });
				}
			}
		} catch (Exception e) {

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Works depth-first. Children are removed before the final delete of the folder itself,
	 * because File.delete does not remove a non-empty directory. Each deleted file is also cleaned
	 * from MediaStore; folders are not.
	 */
	private void deleteImpl(File file) {
		File subFile[] = file.listFiles();
		for (int i = 0; i < subFile.length; i++) {
			File f = subFile[i];
			if (f.isDirectory()) {
				deleteImpl(f);
			} else {
				if (f.delete()) {
					scanFile(f.getAbsolutePath());
				}
			}
		}
		file.delete();
	}

	/**
	 * mkdirs also creates missing intermediate folders. An existing folder is a silent no-op, and
	 * a failure is only logged, with no exception for the caller.
	 */
	@Override
	protected void _createDirectory(String directoryName)
			throws ADATAProviderException {
		// New folders are created in the browsed directory under root.
		File folder = new File(root,
				currentWorkingDirectory + directoryName);
		if (!folder.exists()) {
			if (folder.mkdirs()) {

			} else {

				Log.i("Local", "mkdir Fail");
			}
		}

	}

	/**
	 * Scans the directory like _list, but also caches a thumbnail for every image and video.
	 * Folders and files are sorted separately with the caller's comparator and then joined, so
	 * folders always come before files whatever the comparator does. Unlike _list, the result has
	 * no currentDir key.
	 */
	@SuppressLint("NewApi")
	@Override
	protected JSONObject _sort(Comparator<JSONObject> comparator)
			throws ADATAProviderException {

		JSONObject content = new JSONObject();
		JSONArray folders = new JSONArray();
		JSONArray files = new JSONArray();
		File target = new File(root.getParent() + "/" + root.getName()
				+ currentWorkingDirectory);
		System.out.print("target" + target.getAbsolutePath());
		File localFiles[] = target.listFiles();
		if (localFiles == null)
			throw new ADATAProviderException("\"" + currentWorkingDirectory + "\" cannot be listed");
		System.out.print("localFiles length = " + localFiles.length);
		try {
			for (int i = 0; i < localFiles.length; i++) {
				File localFile = localFiles[i];
				String name, mime, uri;
				if (localFile.isDirectory()) {

					JSONObject folder = new JSONObject();
					folder.put("name", localFile.getName());
					folder.put("isDirectory", true);
					folder.put("uri", localFile.getAbsolutePath());
					folders.put(folder);

				} else {

					name = localFile.getName();

					uri = localFile.getAbsolutePath();

					mime = MimeUtil.getMimeTypeFromFilename(name);

					JSONObject file = new JSONObject();
					file.put("name", localFile.getName());
					file.put("uri", uri);
					file.put("mime", mime);
					file.put("date", new Date(localFile.lastModified()));
					if (MimeUtil.isAudio(mime)) {
						String AlbumName, Artis, bitrate;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
							MediaMetadataRetriever mmr = new MediaMetadataRetriever();
							try {
								mmr.setDataSource(localFile
										.getAbsolutePath());
								AlbumName = mmr
										.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
								Artis = mmr
										.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
								file.put("AlbumName", AlbumName);
								file.put("Artis", Artis);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
									bitrate = mmr
											.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
									file.put("bitrate", bitrate);
								}

							}

							catch (Exception e) {
							}
						}
						// Here the "id3" marker is set for every audio file, even below API 10.
						file.put("MusicCover", "id3");
					}
					if (MimeUtil.isImage(mime) || MimeUtil.isVideo(mime)) {
						/**
						 * get image or video thumbnail
						 */
						file.put("thumbnailPath", localFile.getName()
								+ "thumb");

						// Runs a MediaStore query for every image or video in the listing, so sort
						// time grows with the number of media files.
						findFileThumb(localFile.getAbsolutePath(),
								localFile.getName() + "thumb");
					}
					files.put(file);
				}
			}

			List<JSONObject> folderSortList = new ArrayList<JSONObject>();
			for (int i = 0; i < folders.length(); i++) {
				// An entry that cannot be read back as an object is logged and left out of the
				// result rather than failing the whole sort.
				try {
					folderSortList.add(folders.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Collections.sort(folderSortList, comparator);

			List<JSONObject> fileSortList = new ArrayList<JSONObject>();
			for (int i = 0; i < files.length(); i++) {
				try {
					fileSortList.add(files.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Collections.sort(fileSortList, comparator);
			// Appending the sorted files after the sorted folders keeps the two groups apart.
			folderSortList.addAll(fileSortList);
			content.put("list", new JSONArray(folderSortList));

			if (rootDirectory())
				content.put("isRoot", true);

		} catch (JSONException e) {
			e.printStackTrace();
			throw new ADATAProviderException("JSON Exception");
		}
		return content;

	}

	/**
	 * Matches by case-insensitive substring on names in the current directory only; it does not
	 * descend into subfolders. An empty keyword matches every entry, because contains("") is true.
	 * The result is not sorted: matching folders come first, then matching files, each in
	 * listFiles order.
	 */
	@SuppressLint("NewApi")
	@Override
	protected JSONObject _search(String keyword) throws ADATAProviderException {
		JSONObject content = new JSONObject();
		JSONArray folders = new JSONArray();
		JSONArray files = new JSONArray();
		File target = new File(root.getParent() + "/" + root.getName()
				+ currentWorkingDirectory);
		System.out.print("target" + target.getAbsolutePath());
		File localFiles[] = target.listFiles();
		if (localFiles == null)
			throw new ADATAProviderException("\"" + currentWorkingDirectory + "\" cannot be listed");
		System.out.print("localFiles length = " + localFiles.length);
		try {
			for (int i = 0; i < localFiles.length; i++) {
				File localFile = localFiles[i];
				if (localFile.getName().toLowerCase()
						.contains(keyword.toLowerCase())) {
					String name, mime, uri;

					if (localFile.isDirectory()) {

						JSONObject folder = new JSONObject();
						folder.put("name", localFile.getName());
						folder.put("isDirectory", true);
						folder.put("uri", localFile.getAbsolutePath());
						folders.put(folder);

					} else {

						name = localFile.getName();

						uri = localFile.getAbsolutePath();

						mime = MimeUtil.getMimeTypeFromFilename(name);

						JSONObject file = new JSONObject();
						file.put("name", localFile.getName());
						file.put("uri", uri);
						file.put("mime", mime);
						file.put("date", new Date(localFile.lastModified()));
						if (MimeUtil.isAudio(mime)) {
							String AlbumName, Artis, bitrate;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
								MediaMetadataRetriever mmr = null;
								try {
									mmr = new MediaMetadataRetriever();
									mmr.setDataSource(localFile
											.getAbsolutePath());
									AlbumName = mmr
											.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
									Artis = mmr
											.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
									file.put("AlbumName", AlbumName);
									file.put("Artis", Artis);
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
										bitrate = mmr
												.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
										file.put("bitrate", bitrate);
									}

								}

								catch (Exception e) {

								}
							}
							file.put("MusicCover", "id3");
						}
						if (MimeUtil.isImage(mime) || MimeUtil.isVideo(mime)) {

							/**
							 * get image or video thumbnail
							 */
							
							file.put("thumbnailPath", localFile.getName()
									+ "thumb");
							// Matching images and videos get their thumbnail cached under the same
							// key written to thumbnailPath.
							findFileThumb(localFile.getAbsolutePath(),
									localFile.getName() + "thumb");
		

						}
						files.put(file);
					}
				}
			}

			// Merges folders first, then files, with no comparator applied.
			List<JSONObject> jsonSortList = new ArrayList<JSONObject>();
			for (int i = 0; i < folders.length(); i++) {
				try {
					jsonSortList.add(folders.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			for (int i = 0; i < files.length(); i++) {
				try {
					jsonSortList.add(files.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			content.put("list", new JSONArray(jsonSortList));

			if (rootDirectory())
				content.put("isRoot", true);

		} catch (JSONException e) {
			e.printStackTrace();
			throw new ADATAProviderException("JSON Exception");
		}
		return content;
	}

	/**
	 * Only images and videos get a thumbnail; other types return without caching anything.
	 * fileName is the cache key, not a path on disk.
	 */
	@SuppressLint("NewApi")
	public void findFileThumb(String path, String fileName) {

		File file = new File(path);
		String mime = MimeUtil.getMimeTypeFromFilename(file.getName());
		if (MimeUtil.isImage(mime)) {
			saveFileThumb(
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"_id", "_data", file, fileName, mime);

		} else if (MimeUtil.isVideo(mime)) {
			saveFileThumb(
					android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					"_id", "_data", file, fileName, mime);
		}

	}

	/**
	 * Looks up the media id by matching _data to the absolute path. A file that MediaStore has not
	 * indexed gives zero rows, so nothing is cached. Any exception is swallowed and the cursor is
	 * always closed.
	 */
	private void saveFileThumb(Uri uri, String columnID, String columnData,
			File file, String savePath, String mime) {
		ContentResolver cr = mContext.getContentResolver();
		Cursor cursor = cr.query(uri, null, columnData + "=?",
				new String[] { file.getAbsolutePath() }, null);
		cursor.moveToFirst();
		int count = cursor.getCount();
		try {
			for (int i = 0; i < count; i++) {
				int columnIndex = cursor.getColumnIndexOrThrow(columnID);
				long id = cursor.getLong(columnIndex);
				if (columnIndex != -1) {
					findThumbnail(id, savePath, mime);

				}
			}
		} catch (Exception e) {

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Makes two passes. The first lookup passes options with inJustDecodeBounds set, and
	 * calculateInSampleSize reads outWidth and outHeight from those options to target 120x120. The
	 * second lookup clears inJustDecodeBounds and fetches the MICRO_KIND thumbnail with that
	 * sample size.
	 */
	private void findThumbnail(long id, String url, String mime) {

		ContentResolver cm = this.mContext.getContentResolver();
		Bitmap thumb = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		if (MimeUtil.isVideo(mime)) {
			thumb = MediaStore.Video.Thumbnails.getThumbnail(cm, id,
					MediaStore.Video.Thumbnails.MICRO_KIND, options);
		} else if (MimeUtil.isImage(mime)) {
			thumb = MediaStore.Images.Thumbnails.getThumbnail(cm, id,
					MediaStore.Images.Thumbnails.MICRO_KIND, options);
		}
		options.inSampleSize = calculateInSampleSize(options, 120, 120);
		options.inJustDecodeBounds = false;
		if (MimeUtil.isVideo(mime)) {
			thumb = MediaStore.Video.Thumbnails.getThumbnail(cm, id,
					MediaStore.Video.Thumbnails.MICRO_KIND, options);
		} else if (MimeUtil.isImage(mime)) {
			thumb = MediaStore.Images.Thumbnails.getThumbnail(cm, id,
					MediaStore.Images.Thumbnails.MICRO_KIND, options);
		}

		// The result is stored in the shared ADATAImageCache under url, which is the file name
		// plus "thumb" from the callers.
		ADATAImageCache.getInstance().add(url, new BitmapDrawable(thumb));

	}

	/**
	 * Returns 1 when both dimensions fit within the request. Otherwise it returns the smaller
	 * integer ratio, which is the milder downscale. For 480x640 against 120x120, the ratios are
	 * 480/120=4 and 640/120=5, so the result is 4. The division is integer division before
	 * Math.round, so 200/120 gives 1. A dimension below the request gives 0, which BitmapFactory
	 * treats as 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			// 计算出实际宽高和目标宽高的比率
			final int heightRatio = Math.round(height / reqHeight);
			final int widthRatio = Math.round(width / reqWidth);

			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}
}
