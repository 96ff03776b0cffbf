package com.alderix.otg.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone's MediaStore (authority "media"), as its media scanner leaves it: one row per scanned
 * file in an in-memory table, read through the Images, Video, Audio (media and albums) and Files
 * URIs with the caller's projection, selection and order. A song's title, artist and album come
 * from its tags (ID3v2, else ID3v1); a missing album is the file's folder name and a missing artist
 * "<unknown>", as the phone's scanner sets them.
 */
public class HostMediaStore extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// The database lives only in memory, so it is empty each time the provider is created and
		// holds only what scanFile and scanFolder have written since.
		db = SQLiteDatabase.create(null);
		// _data is UNIQUE so that rescanning a path replaces its row instead of adding a second
		// one; the replacing row may get a new _id.
		db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, _display_name TEXT,"
				+ " title TEXT, mime_type TEXT, date_modified INTEGER, album TEXT, artist TEXT, album_art TEXT)");
		return true;
	}

	/** What the media scanner does for a folder: every file under it. */
	public void scanFolder(File dir) {
		// listFiles gives null for a path that is not a readable directory, and then nothing is
		// scanned.
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				if (f.isDirectory())
					scanFolder(f);
				else
					scanFile(f);
	}

	/** What the media scanner does for one file: (re)writes its row, or drops it when the file is gone. */
	public void scanFile(File f) {
		// A path that is no longer a file loses its row. A directory's path never had a row, so
		// nothing is deleted for it.
		if (!f.isFile()) {
			db.delete("files", "_data = ?", new String[] { f.getAbsolutePath() });
			return;
		}
		String name = f.getName();
		// The extension is taken after the last dot: "a.tar.gz" gives "gz" and title "a.tar",
		// while ".nomedia" gives an empty title.
		int dot = name.lastIndexOf('.');
		String mime = dot < 0 ? null
				: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
		ContentValues row = new ContentValues();
		row.put("_data", f.getAbsolutePath());
		row.put("_display_name", name);
		row.put("title", dot < 0 ? name : name.substring(0, dot));
		row.put("mime_type", mime);
		// lastModified is in milliseconds and the column is in seconds: 5999 ms is stored as 5.
		row.put("date_modified", f.lastModified() / 1000);
		if (mime != null && mime.startsWith("audio/")) {
			// The defaults are written before the tags are read, so a parse exception or a blank
			// field leaves them in place.
			row.put("album", f.getParentFile().getName());
			row.put("artist", "<unknown>");
			try {
				Mp3File mp3 = new Mp3File(f);
				// An ID3v2 tag wins whenever it exists, even with blank fields; an ID3v1 tag in
				// the same file is then not read.
				ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
				if (tag != null) {
					putTag(row, "title", tag.getTitle());
					putTag(row, "artist", tag.getArtist());
					putTag(row, "album", tag.getAlbum());
				}
			} catch (Exception e) {
				// no readable tag: the defaults stay
			}
		}
		db.insertWithOnConflict("files", null, row, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private static void putTag(ContentValues row, String column, String value) {
		// Blank or all-space values are skipped so the default stays. A value that is kept is
		// stored untrimmed.
		if (value != null && value.trim().length() > 0)
			row.put(column, value);
	}

	/** The rows a URI names: images, video, audio media, albums (one row per album) or all files. */
	private static String table(Uri uri) {
		List<String> p = uri.getPathSegments();
		// Segment 0 is the volume: ".../external/images/media" gives kind "images", and
		// ".../external/file" falls through to all files.
		String kind = p.size() > 1 ? p.get(1) : "";
		String sub = p.size() > 2 ? p.get(2) : "";
		if (kind.equals("images") || kind.equals("video"))
			return "(SELECT * FROM files WHERE mime_type LIKE '" + kind.replace("images", "image") + "/%')";
		if (kind.equals("audio") && sub.equals("albums"))
			return "(SELECT min(_id) AS _id, album, artist, album_art, count(*) AS numsongs"
					+ " FROM files WHERE mime_type LIKE 'audio/%' GROUP BY album)";
		// This check must stay after the albums check, or album URIs would list songs.
		if (kind.equals("audio"))
			return "(SELECT * FROM files WHERE mime_type LIKE 'audio/%')";
		return "files";
	}

	/** The row id a URI ends with, or null. */
	private static String rowId(Uri uri) {
		String last = uri.getLastPathSegment();
		// Only an all-digit last segment counts as an id, so "media" or "albums" yields null.
		return last != null && last.matches("\\d+") ? last : null;
	}

	/** The caller's selection, narrowed to the row id (its value the first argument). */
	private static String where(String id, String selection) {
		// The id comes first so that args puts its value first. The caller's selection is
		// parenthesised so that an OR in it cannot widen past the id: "_id = ? AND (a = ? OR b =
		// ?)".
		return id == null ? selection : "_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
	}

	private static String[] args(String id, String[] selectionArgs) {
		if (id == null)
			return selectionArgs;
		List<String> all = new ArrayList<String>();
		all.add(id);
		if (selectionArgs != null)
			all.addAll(Arrays.asList(selectionArgs));
		return all.toArray(new String[0]);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String id = rowId(uri);
		return db.query(table(uri), projection, where(id, selection), args(id, selectionArgs), null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String id = rowId(uri);
		// Deletes always work on the files table, whatever kind the URI names.
		return db.delete("files", where(id, selection), args(id, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Rows come only from scanning: insert adds nothing and update changes nothing.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
