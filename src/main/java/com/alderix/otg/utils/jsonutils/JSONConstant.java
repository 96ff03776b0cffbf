/*
 * String constants used as key names. JSONList uses LIST as the key of the array that refreshArray
 * prunes. Every constant in Identifier appears here with the same value, alongside keys for
 * external storage, new folder names, common paths, local devices, web login and album artists.
 */
package com.alderix.otg.utils.jsonutils;

public class JSONConstant {
    public static final String MIME = "mime";
    public static final String PATH = "Path";
    public static final String IS_ROOT = "isRoot";
    public static final String CGI_NAME = "Name";
    public static final String NAME = "name";
    public static final String INDEX = "index";
    public static final String IS_DIRECTORY = "isDirectory";
    public static final String ALBUM_NAME = "AlbumName";
    public static final String ALBUM = "album";
    public static final String ALBUMS = "albums";
    public static final String SONGS = "songs";
    public static final String LIST = "list";
    public static final String URI = "uri";
    public static final String THUMBNAIL = "thumbnail";
    /**
     * "path" and PATH's "Path" are distinct keys in a case-sensitive lookup, and the same holds
     * for CGI_NAME and NAME.
     */
    public static final String CGI_PATH = "path";
    public static final String TITLE = "title";
    public static final String THUMBNAIL_PATH = "thumbnailPath";
    public static final String SONG_LIST = "songList";
    public static final String THUMBNAIL_BITMAP = "thumbnailBitmap";

    public static final String IS_EXTERNAL = "isExternal";
    public static final String IS_EXTERNAL_TAG = "isExternal_tag";
    /**
     * The key is "date_modify", not "date_modified", so it has to be spelled exactly as written
     * here.
     */
    public static final String DATE_MODIFIED = "date_modify";
    /**
     * Both MKDIR values contain spaces, so they are usable as map or JSON keys but not as
     * identifier-style names.
     */
    public static final String MKDIR_TAG = "new name tag";
    public static final String MKDIR_NEWNAME = "new name";
    public static final String COMMON_PATH_SOURCE = "source_comm_path";
    public static final String COMMON_PATH_DES = "des_comm_path";


    /**
     * These local-device keys share the values "list" and "name" with LIST and NAME, so a lookup
     * cannot tell which constant was used to write them.
     */
    public static final String LOCAL_DEVICE_LIST = "list";
    public static final String LOCAL_DEVICE_NAME_TITLE = "name";
    public static final String LOCAL_DEVICE_ROOT_TITLE = "root";
    public static final String LOCAL_DEVICE_TYPE = "type";

    /**
     * The host, port, username and password key names are grouped here together.
     */
    public static final String WEB_HOST_TITLE = "host";
    public static final String WEB_PORT_TITLE = "port";
    public static final String WEB_USERNAME_TITLE = "username";
    public static final String WEB_PASSWORD_TITLE = "password";

    public static final String ALBUM_ARTIST = "album_artist";
    public static final String ALBUM_ARTISTID = "album_artist_id";
    public static final String DATE = "date";
    public static final String DATA = "data";
}
