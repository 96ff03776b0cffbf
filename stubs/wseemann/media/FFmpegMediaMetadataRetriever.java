/*
 * Replacement for wseemann.media.FFmpegMediaMetadataRetriever (the FFmpegMediaMetadataRetriever
 * library). The served aar wraps native FFmpeg code built for Android, which cannot load on a JVM,
 * so this class keeps only the members the app calls and reads MP3 files through mp3agic instead:
 * the tags come from the ID3v2 tag first, then from the ID3v1 tag (a missing tag or field gives
 * null), the duration from the MP3 frames, and the picture embedded in the ID3v2 tag stands for
 * the frame of the audio file.
 * Only local files are readable (a path or a file: URI). Any other source, such as an http
 * stream, and any file mp3agic cannot parse make setDataSource throw IllegalArgumentException,
 * as a source FFmpeg cannot open does.
 */
package wseemann.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

public class FFmpegMediaMetadataRetriever {

	public static final String METADATA_KEY_ALBUM = "album";
	public static final String METADATA_KEY_ARTIST = "artist";
	public static final String METADATA_KEY_TITLE = "title";
	public static final String METADATA_KEY_DATE = "date";
	public static final String METADATA_KEY_DURATION = "duration";

	public static final int OPTION_CLOSEST_SYNC = 0x02;

	private Mp3File mMp3File;

	public void setDataSource(String path) throws IllegalArgumentException {
		// "file:///" + "/mnt/a.mp3" leaves "////mnt/a.mp3", which java.io.File reads as /mnt/a.mp3
		if (path.startsWith("file:")) {
			path = path.substring("file:".length());
		} else if (path.contains("://")) {
			throw new IllegalArgumentException("Only local files are readable: " + path);
		}
		try {
			mMp3File = new Mp3File(path);
		} catch (Exception e) {
			throw new IllegalArgumentException("setDataSource failed: " + path, e);
		}
	}

	/**
	 * Returns the value for the key, or null when the file has none. The duration is in
	 * milliseconds.
	 */
	public String extractMetadata(String key) {
		if (METADATA_KEY_DURATION.equals(key)) {
			return String.valueOf(mMp3File.getLengthInMilliseconds());
		}
		String value = tagValue(mMp3File.getId3v2Tag(), key);
		if (value == null) {
			value = tagValue(mMp3File.getId3v1Tag(), key);
		}
		return value;
	}

	private static String tagValue(ID3v1 tag, String key) {
		if (tag == null) {
			return null;
		}
		String value = null;
		if (METADATA_KEY_ALBUM.equals(key)) {
			value = tag.getAlbum();
		} else if (METADATA_KEY_ARTIST.equals(key)) {
			value = tag.getArtist();
		} else if (METADATA_KEY_TITLE.equals(key)) {
			value = tag.getTitle();
		} else if (METADATA_KEY_DATE.equals(key)) {
			// ID3v2.4 keeps the date in TDRC, older tags in TYER
			if (tag instanceof ID3v24Tag) {
				value = ((ID3v24Tag) tag).getRecordingTime();
			}
			if (value == null || value.length() == 0) {
				value = tag.getYear();
			}
		}
		// ID3v1 pads missing fields to empty strings
		if (value == null || value.length() == 0) {
			return null;
		}
		return value;
	}

	/**
	 * The embedded album picture, or null when the file has none or it does not decode.
	 */
	public Bitmap getFrameAtTime() {
		ID3v2 tag = mMp3File.getId3v2Tag();
		if (tag == null) {
			return null;
		}
		byte[] image = tag.getAlbumImage();
		if (image == null) {
			return null;
		}
		return BitmapFactory.decodeByteArray(image, 0, image.length);
	}

	/**
	 * An audio file has its picture as its only frame, so the time and option do not change it.
	 */
	public Bitmap getFrameAtTime(long timeUs, int option) {
		// timeUs and option are ignored here, unlike the library, which picks the video frame near
		// timeUs as option directs.
		return getFrameAtTime();
	}

	public void release() {
		mMp3File = null;
	}
}
