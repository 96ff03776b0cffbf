/*
 * Defines the single media table's column names and schema, and opens the database file through
 * SQLiteOpenHelper. The helper calls onCreate the first time the file is opened and onUpgrade when
 * DATABASE_VERSION rises above the stored version. Both onUpgrade and cleanDBTable reset the data
 * by dropping the table and rerunning onCreate.
 */
package com.alderix.otg.storage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class OTGSQLHelper extends SQLiteOpenHelper {

    private final static String TAG = OTGSQLHelper.class.getSimpleName();
    // Media Infomation
    public static final String MEDIA_COLUMN_ID = "_id";
    public static final String MEDIA_COLUMN_TITLE = "title";
    public static final String MEDIA_COLUMN_DATA = "_data";
    public static final String MEDIA_COLUMN_MIME_TYPE = "mime_type";
    public static final String MEDIA_COLUMN_TYPE = "basic_type";
    public static final String MEDIA_COLUMN_LAST_MODIFY_DATE = "date_modified";

    public static final String MEDIA_COLUMN_THUMBNAILS = "album_art";
    // Media-Audio
    public static final String MEDIA_COLUMN_ALBUM_NAME = "album";
    public static final String MEDIA_COLUMN_ARTIST = "artist";
    public static final String MEDIA_COLUMN_ALBUM_DATE = "album_year";
    public static final String MEDIA_COLUMN_ALBUM_CATEGORY = "album_category";

    private static final String DATABASE_NAME = "adata_otg.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which discards every stored
     * row.
     */
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    static final String MEDIA_TABLE = "media_table";
    /**
     * With autoincrement, row ids are never reused after a delete, so a row inserted with a null
     * _id gets an id above every earlier one.
     */
    private static final String CREATE_MEDIA_TABLE = "CREATE TABLE "
            + MEDIA_TABLE + "("
            + MEDIA_COLUMN_ID + " INTEGER PRIMARY KEY autoincrement,"
            + MEDIA_COLUMN_TITLE + " VARCHAR(256),"
            + MEDIA_COLUMN_DATA + " VARCHAR(1024),"
            + MEDIA_COLUMN_MIME_TYPE + " VARCHAR(32),"
            + MEDIA_COLUMN_TYPE + " VARCHAR(32),"
            + MEDIA_COLUMN_LAST_MODIFY_DATE + " INTEGER,"
            + MEDIA_COLUMN_THUMBNAILS + " VARCHAR(1024),"
            + MEDIA_COLUMN_ALBUM_NAME + " VARCHAR(64),"
            + MEDIA_COLUMN_ARTIST + " VARCHAR(64),"
            + MEDIA_COLUMN_ALBUM_DATE + " INTEGER,"
            + MEDIA_COLUMN_ALBUM_CATEGORY + " VARCHAR(64)"
            + ")";

    public OTGSQLHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_MEDIA_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // There is no migration: the table is dropped and rebuilt empty, so the index has to be
        // filled again afterwards.
        db.execSQL("DROP TABLE IF EXISTS " + MEDIA_TABLE);
        onCreate(db);
    }

    public void cleanDBTable() {
        // The helper keeps one database object, so each getWritableDatabase call returns the same
        // handle, and the final close closes the one DataBaseDataSource.db also points to.
        getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + MEDIA_TABLE);
        onCreate(getWritableDatabase());
        getWritableDatabase().close();
    }
}
