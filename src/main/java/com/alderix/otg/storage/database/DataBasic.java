/*
 * Holds one media row's values in memory. The four-argument constructor fills the file fields and
 * derives the category, and setters fill the audio album fields. DataBaseDataSource reads every
 * getter to build the row and writes the assigned id back with setMediaId. Fields never set stay
 * null, or zero for the two numbers.
 */
package com.alderix.otg.storage.database;

import com.alderix.otg.lib.ADATAutils.ADATAMimeUtils;

public class DataBasic {

    /**
     * mediaId is kept as a String but written into the INTEGER _id column; null means the object
     * has not been stored yet.
     */
    private String mediaId = null, mediaTitle = null, mediaData = null, mediaMIMEType = null;
    private String mediaType = null, mediaThumbnails = null, mediaAlbum = null, mediaAlbumArtist = null, mediaAlbumCategory = null;
    private int mediaAlbumDate;
    private long mediaLastMDate;

    public DataBasic() {
    }

    /**
     * mediaType comes from the first matching check in the order image, text, audio, video. A MIME
     * type matching none leaves it null, which getAllData's default audio filter never selects.
     */
    public DataBasic(String title, String data, String mime_type, long last_modify_date) {
        this.mediaTitle = title;
        this.mediaData = data;
        this.mediaMIMEType = mime_type;
        this.mediaLastMDate = last_modify_date;

        if (ADATAMimeUtils.isImage(mime_type)) {
            mediaType = "image";
        } else if (ADATAMimeUtils.isText(mime_type)) {
            mediaType = "text";
        } else if (ADATAMimeUtils.isAudio(mime_type)) {
            mediaType = "audio";
        } else if (ADATAMimeUtils.isVideo(mime_type)) {
            mediaType = "video";
        }
    }

    public void setMediaId(String mId) {
        this.mediaId = mId;
    }

    public void setTitle(String mTitle) {
        this.mediaTitle = mTitle;
    }

    /**
     * The thumbnail path is stored in the album_art column.
     */
    public void setThumbnails(String thumbnails_path) {
        this.mediaThumbnails = thumbnails_path;
    }

    public void setAlbum(String album) {
        this.mediaAlbum = album;
    }

    public void setArtist(String artist) {
        this.mediaAlbumArtist = artist;
    }

    public void setAlbumDate(int date) {
        this.mediaAlbumDate = date;
    }

    public void setAlbumCategory(String album_category) {
        this.mediaAlbumCategory = album_category;
    }

    public String getDBId() {
        return mediaId;
    }

    public String getMediaTitle() {
        return mediaTitle;
    }

    public String getMediaDATA() {
        return mediaData;
    }

    public String getMediaMIMEType() {
        return mediaMIMEType;
    }

    public String getMediaType() {
        return mediaType;
    }

    public long getLastModifyDate() {
        return mediaLastMDate;
    }

    public String getThumbnails() {
        return mediaThumbnails;
    }

    public String getAlbum() {
        return mediaAlbum;
    }

    public String getArtist() {
        return mediaAlbumArtist;
    }

    /**
     * The int album year is widened to long on the way out.
     */
    public long getAlbumDate() {
        return mediaAlbumDate;
    }

    public String getAlbumCategory() {
        return mediaAlbumCategory;
    }
}
