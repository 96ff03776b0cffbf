/*
 * Maps a bare file extension to one of the category words text, video, audio or image through a
 * fixed table built once at class load, and returns "other" for anything not in it.
 */
package com.alderix.otg.storage.database;

import java.util.HashMap;

public class DatabasesResolver {

    /**
     * Keys are lowercase and the lookup is an exact, case-sensitive match, so "MP3" or ".mp3"
     * resolves to "other".
     */
    private static HashMap<String, String> mMedia = new HashMap<>();

    static {
        mMedia.put("doc", "text");
        mMedia.put("docx", "text");
        mMedia.put("dot", "text");
        mMedia.put("pdf", "text");
        mMedia.put("pos", "text");
        mMedia.put("pps", "text");
        mMedia.put("ppt", "text");
        mMedia.put("pptx", "text");
        mMedia.put("txt", "text");
        mMedia.put("xls", "text");
        mMedia.put("xlsx", "text");

        mMedia.put("asf", "video");
        mMedia.put("avi", "video");
        mMedia.put("bik", "video");
        mMedia.put("dat", "video");
        mMedia.put("mov", "video");
        mMedia.put("mpg", "video");
        mMedia.put("mv2", "video");
        mMedia.put("mkv", "video");
        mMedia.put("ra", "video");
        mMedia.put("ram", "video");
        mMedia.put("rm", "video");
        mMedia.put("vob", "video");

        mMedia.put("mid", "audio");
        mMedia.put("mp3", "audio");
        mMedia.put("mp4", "audio");
        mMedia.put("m4a", "audio");
        mMedia.put("ogg", "audio");
        mMedia.put("voc", "audio");
        mMedia.put("wav", "audio");
        mMedia.put("3gp", "audio");

        mMedia.put("bmp", "image");
        mMedia.put("dwg", "image");
        mMedia.put("gif", "image");
        mMedia.put("ico", "image");
        mMedia.put("jpg", "image");
        mMedia.put("png", "image");
        mMedia.put("tif", "image");
    }

    /**
     * The argument is used directly as the key: "mp3" gives "audio", while "song.mp3" gives
     * "other", so the caller must pass just the extension.
     */
    public static String resolveFileName(String fileName) {
        String foder = mMedia.get(fileName);

        if (foder == null) {
            // Unknown extensions fall back to "other"
            foder = "other";
        }
        return foder;
    }
}
