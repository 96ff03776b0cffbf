/*
 * String constants used as key names. Each one has a same-named constant with the same value in
 * JSONConstant. Several pairs differ only by letter case, such as PATH and CGI_PATH, or CGI_NAME
 * and NAME.
 */
package com.alderix.otg.utils.jsonutils;

public class Identifier {
    public static final String DATA = "data";
    public static final String MIME = "mime";
    public static final String PATH = "Path";
    public static final String IS_ROOT = "isRoot";
    public static final String CGI_NAME = "Name";
    public static final String NAME = "name";
    public static final String INDEX = "index";
    public static final String IS_DIRECTORY = "isDirectory";
    public static final String ALBUM = "album";
    public static final String ALBUMS = "albums";
    public static final String SONGS = "songs";
    public static final String LIST = "list";
    public static final String URI = "uri";
    public static final String THUMBNAIL = "thumbnail";
    /**
     * "path" matches PATH ("Path") only in a case-insensitive comparison, so String.equals or a
     * JSONObject lookup treats them as separate keys.
     */
    public static final String CGI_PATH = "path";
    public static final String TITLE = "title";
    public static final String THUMBNAIL_PATH = "thumbnailPath";
    public static final String SONG_LIST = "songList";
    public static final String THUMBNAIL_BITMAP = "thumbnailBitmap";
}
