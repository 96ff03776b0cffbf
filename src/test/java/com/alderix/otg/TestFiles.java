package com.alderix.otg;

import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Test data: small real files of each kind the app lists, made in a test's folder. */
public final class TestFiles {

	private TestFiles() {
	}

	/** A tiny picture; the format (png or jpg) follows the name's extension. */
	public static File image(File dir, String name) throws IOException {
		File f = parent(new File(dir, name));
		// The format is the text after the last dot ("a.jpg" gives "jpg"). RGB without alpha is
		// used because both the png and jpg writers accept it.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), name.substring(name.lastIndexOf('.') + 1), f);
		return f;
	}

	/** Ten silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz), no tag. */
	public static File mp3(File dir, String name) throws IOException {
		// 417 is 144 × 128000 / 44100 = 417.96, rounded down: one frame at this rate with no
		// padding.
		byte[] frames = new byte[417 * 10];
		for (int i = 0; i < frames.length; i += 417) {
			// The same four header bytes open each frame; the rest of each frame stays zero.
			frames[i] = (byte) 0xFF;
			frames[i + 1] = (byte) 0xFB;
			frames[i + 2] = (byte) 0x90;
			frames[i + 3] = (byte) 0x64;
		}
		File f = parent(new File(dir, name));
		Files.write(f.toPath(), frames);
		return f;
	}

	/** An MP3 with an ID3v2.4 tag; a null field is left out of the tag. */
	public static File mp3v2(File dir, String name, String album, String artist, String title) throws Exception {
		ID3v24Tag tag = new ID3v24Tag();
		tag.setAlbum(album);
		tag.setArtist(artist);
		tag.setTitle(title);
		return tagged(dir, name, tag, null);
	}

	/** An MP3 with an ID3v1 tag; an empty field stays empty in the tag. */
	public static File mp3v1(File dir, String name, String album, String artist, String title) throws Exception {
		ID3v1Tag tag = new ID3v1Tag();
		tag.setAlbum(album);
		tag.setArtist(artist);
		tag.setTitle(title);
		return tagged(dir, name, null, tag);
	}

	private static File tagged(File dir, String name, ID3v24Tag v2, ID3v1Tag v1) throws Exception {
		// The untagged frames are written to a side file and saved tagged under the real name; the
		// side file is then deleted.
		File plain = mp3(dir, name + ".plain");
		Mp3File mp3 = new Mp3File(plain);
		if (v2 != null)
			mp3.setId3v2Tag(v2);
		if (v1 != null)
			mp3.setId3v1Tag(v1);
		// The folder already exists, because mp3() created it for the side file in the same
		// folder.
		File f = new File(dir, name);
		mp3.save(f.getPath());
		plain.delete();
		return f;
	}

	/** A video file: an MP4 file-type box. */
	public static File mp4(File dir, String name) throws IOException {
		byte[] box = { 0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm' };
		File f = parent(new File(dir, name));
		Files.write(f.toPath(), box);
		return f;
	}

	public static File text(File dir, String name, String content) throws IOException {
		File f = parent(new File(dir, name));
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * One storage's worth of media, each name starting with tag: two photos, four songs (a full
	 * ID3v2 tag in album tag+"Album", an ID3v2 tag without album, an ID3v1 tag with an empty album,
	 * no tag), a video and two text documents, some in subfolders.
	 */
	public static void media(File dir, String tag) throws Exception {
		// Every name carries the tag, so two storages given different tags hold no file of the
		// same name.
		image(dir, "DCIM/" + tag + "Shot.jpg");
		image(dir, tag + "Pic.png");
		mp3v2(dir, "Music/" + tag + "Full.mp3", tag + "Album", tag + "Band", tag + " Song");
		mp3v2(dir, "Music/" + tag + "Part.mp3", null, tag + "Band", tag + " Part");
		mp3v1(dir, "Music/Old/" + tag + "V1.mp3", "", tag + "Old", tag + " V1");
		mp3(dir, "Music/Old/" + tag + "Bare.mp3");
		mp4(dir, "Movies/" + tag + "Clip.mp4");
		text(dir, "Documents/" + tag + "Notes.txt", "notes");
		text(dir, tag + "Readme.txt", "readme");
	}

	private static File parent(File f) {
		// The result of mkdirs is ignored: a folder that already exists is fine.
		f.getParentFile().mkdirs();
		return f;
	}
}
