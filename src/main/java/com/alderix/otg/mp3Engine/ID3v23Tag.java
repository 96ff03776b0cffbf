/*
 * Reads and writes the ID3v2.3 tag header flags on top of the mp3agic base tag. Only the flags
 * byte at header offset 5 is handled here: unsynchronisation in bit 7, extended header in bit 6,
 * and experimental in bit 5.
 */
package com.alderix.otg.mp3Engine;

import com.mpatric.mp3agic.AbstractID3v2Tag;
import com.mpatric.mp3agic.BufferTools;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

/**
 * A class to represent the ID3v2.3.0 standard for data in an mp3 file.
 * 
 * Id3v2.3.0 allows MP3 files to include metadata.
 */
public class ID3v23Tag extends AbstractID3v2Tag {

	public static final String VERSION = "3.0";

	public ID3v23Tag() {
		super();
		// Only a newly built tag gets version "3.0". The byte-array constructor leaves the version
		// to the base class's parsing of the header.
		version = VERSION;
	}

	public ID3v23Tag(byte[] bytes) throws NoSuchTagException, UnsupportedTagException, InvalidDataException {
		super(bytes);
	}

	@Override
	protected void unpackFlags(byte[] bytes) {
		// Byte 5 follows the "ID3" marker and the two version bytes, so it is the header's flags
		// byte.
		unsynchronisation = BufferTools.checkBit(bytes[5], 7);
		extendedHeader = BufferTools.checkBit(bytes[5], 6);
		experimental = BufferTools.checkBit(bytes[5], 5);
	}

	@Override
	protected void packFlags(byte[] bytes, int offset) {
		// Each setBit result is written back before the next call, so all three flags end up in
		// the same byte at offset + 5.
		bytes[offset + 5] = BufferTools.setBit(bytes[offset + 5], 7, unsynchronisation);
		bytes[offset + 5] = BufferTools.setBit(bytes[offset + 5], 6, extendedHeader);
		bytes[offset + 5] = BufferTools.setBit(bytes[offset + 5], 5, experimental);
	}
}
