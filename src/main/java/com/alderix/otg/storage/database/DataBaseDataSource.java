/*
 * Stores and queries the media index in one SQLite table through OTGSQLHelper. Each public method
 * first calls open(), which fetches the helper's writable database into db, then works on that
 * shared handle. The methods that write and return nothing close the helper when done, while the
 * single upsert and both queries leave it open so returned cursors stay readable. fastCreateMedia
 * inserts a whole list in one transaction and then reports through DataBaseListener.
 * upgradMediaPath and removeMedia match rows by exact _data path.
 */
package com.alderix.otg.storage.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.alderix.otg.storage.StorageState;

import java.util.List;

public class DataBaseDataSource {

    // Database fields
    private String TAG = DataBaseDataSource.class.getSimpleName();
    /**
     * Replaced by every open(); the helper hands back the same database object each time, so
     * close() on the helper ends this handle too until the next open().
     */
    private SQLiteDatabase db;
    private OTGSQLHelper dbHelper;

    public DataBaseDataSource (Context context) {
        dbHelper = new OTGSQLHelper(context);
    }

    /**
     * Upserts one row via replace, so a row with the same _id is overwritten; it writes the same
     * columns as the batch insert. Returns null if the write fails, otherwise the same object with
     * its id set.
     */
    public DataBasic baseCreateMedia(DataBasic update) {
        open();
        ContentValues values = new ContentValues();
        // getDBId() is null for an object never stored, and SQLite then gives the INTEGER PRIMARY
        // KEY column a fresh row id; a set id makes replace overwrite that row instead.
        values.put(OTGSQLHelper.MEDIA_COLUMN_ID, update.getDBId());
        values.put(OTGSQLHelper.MEDIA_COLUMN_TITLE, update.getMediaTitle());
        values.put(OTGSQLHelper.MEDIA_COLUMN_DATA, update.getMediaDATA());
        values.put(OTGSQLHelper.MEDIA_COLUMN_MIME_TYPE, update.getMediaMIMEType());
        values.put(OTGSQLHelper.MEDIA_COLUMN_TYPE, update.getMediaType());
        values.put(OTGSQLHelper.MEDIA_COLUMN_LAST_MODIFY_DATE, update.getLastModifyDate());
        values.put(OTGSQLHelper.MEDIA_COLUMN_THUMBNAILS, update.getThumbnails());
        values.put(OTGSQLHelper.MEDIA_COLUMN_ALBUM_NAME, update.getAlbum());
        values.put(OTGSQLHelper.MEDIA_COLUMN_ARTIST, update.getArtist());
        values.put(OTGSQLHelper.MEDIA_COLUMN_ALBUM_DATE, update.getAlbumDate());
        values.put(OTGSQLHelper.MEDIA_COLUMN_ALBUM_CATEGORY, update.getAlbumCategory());
        long insertId = db.replace(OTGSQLHelper.MEDIA_TABLE, null, values);

        // Log progress every 300 rows
        if(((int)insertId)%300 == 0) {
            // The test is on the returned row id, not a row count: ids 300, 600 and so on log,
            // while a failed write gives -1 % 300 = -1 and does not.
            Log.d(TAG, "CreateMedia_" + insertId);
        }

        if (insertId == -1) {
            update = null;
        } else {
            // The new row id comes back as a long and is stored as a String, the same form
            // getDBId() returns.
            update.setMediaId(String.valueOf(insertId));
        }
        return update;
    }

    public void fastCreateMedia(List<DataBasic> addMedia, DataBaseListener databaseListener, StorageState ssState) {
        open();
        Log.d(TAG, "Enter_fastCreateMedia");
        // One transaction around the whole loop, so the rows are committed together at
        // endTransaction rather than one commit per row.
        db.beginTransaction();
        for(DataBasic update : addMedia ) {
            ContentValues values = new ContentValues();
            values.put(OTGSQLHelper.MEDIA_COLUMN_ID, update.getDBId());
            values.put(OTGSQLHelper.MEDIA_COLUMN_TITLE, update.getMediaTitle());
            values.put(OTGSQLHelper.MEDIA_COLUMN_DATA, update.getMediaDATA());
            values.put(OTGSQLHelper.MEDIA_COLUMN_MIME_TYPE, update.getMediaMIMEType());
            values.put(OTGSQLHelper.MEDIA_COLUMN_TYPE, update.getMediaType());
            values.put(OTGSQLHelper.MEDIA_COLUMN_LAST_MODIFY_DATE, update.getLastModifyDate());
            values.put(OTGSQLHelper.MEDIA_COLUMN_THUMBNAILS, update.getThumbnails());
            values.put(OTGSQLHelper.MEDIA_COLUMN_ALBUM_NAME, update.getAlbum());
            values.put(OTGSQLHelper.MEDIA_COLUMN_ARTIST, update.getArtist());
            values.put(OTGSQLHelper.MEDIA_COLUMN_ALBUM_DATE, update.getAlbumDate());
            values.put(OTGSQLHelper.MEDIA_COLUMN_ALBUM_CATEGORY, update.getAlbumCategory());

            // An exception from one row is swallowed, so the remaining rows are still tried and
            // the transaction still commits.
            try {
                // Unlike baseCreateMedia's replace, insert does not overwrite an existing _id; on
                // a duplicate id it returns -1 and the object keeps the id it had.
                long insertId = db.insert(OTGSQLHelper.MEDIA_TABLE, null, values);
                if (insertId != -1) {
                    update.setMediaId(String.valueOf(insertId));
                }
                if(((int)insertId)%300 == 0) {
                    Log.d(TAG, "CreateMedia_" + insertId);
                }
            } catch (Exception e){
            }
        }
        // Marked successful regardless of per-row outcomes, so every row that did insert is
        // committed even when others failed.
        db.setTransactionSuccessful();
        db.endTransaction();
        close();

        // The listener runs on the caller's thread after the database is closed, and gets back the
        // ssState it was given, unchanged.
        databaseListener.createDBFinish(ssState);
    }

    public Cursor getAllData(Uri mediaUri, String[] projection, String selection, String[] selectionArgs, String mediaSort) {
        open();
        Cursor c;
        // A null first selection argument means no filter was chosen: the method writes "audio"
        // into the caller's array and replaces selection, so only rows whose basic_type is audio
        // come back. selectionArgs itself must be non-null with at least one element.
        if (selectionArgs[0] == null) {
            selectionArgs[0] = "audio";
            selection = OTGSQLHelper.MEDIA_COLUMN_TYPE + "=?";
            c = db.query(OTGSQLHelper.MEDIA_TABLE, projection, selection, selectionArgs, null, null, mediaSort);
        } else {
            c = db.query(OTGSQLHelper.MEDIA_TABLE, projection, selection, selectionArgs, null, null, mediaSort);
        }
        // The database is left open because the returned cursor reads from it.
        return c;
    }

    public Cursor getAllData() {
        open();
        // Every column of every row, with no ORDER BY, so row order is whatever SQLite returns.
        String selectQuery = "SELECT  * FROM " + OTGSQLHelper.MEDIA_TABLE;
        Cursor c = db.rawQuery(selectQuery, null);
        return c;
    }

    public void cleanDataBaseTable() {
        // The helper drops and recreates the table and then closes the database, so the next
        // method must open() again, which each of them does.
        dbHelper.cleanDBTable();
    }

    public void upgradMediaPath(String originData, String targetData) {
        open();
        ContentValues values = new ContentValues();
        values.put(OTGSQLHelper.MEDIA_COLUMN_DATA, targetData);
        String whereClause = OTGSQLHelper.MEDIA_COLUMN_DATA + " = ?";
        String[] whereArgs = new String[]{originData};
        // Every row whose _data equals originData exactly gets targetData; when nothing matches
        // the table is unchanged.
        db.update(OTGSQLHelper.MEDIA_TABLE, values, whereClause, whereArgs);
        close();
    }

    public void removeMedia(String targetData) {
        open();
        String whereClause = OTGSQLHelper.MEDIA_COLUMN_DATA + " = ?";
        String[] whereArgs = new String[]{targetData};
        // Deletes every row with that exact path, so duplicate entries for one file go together.
        db.delete(OTGSQLHelper.MEDIA_TABLE, whereClause, whereArgs);
        close();
    }

    public void open() throws SQLException {
        // getWritableDatabase runs onCreate on first use, building the table, and returns the same
        // open handle on later calls until close().
        db = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }
}
