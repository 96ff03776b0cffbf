/*
 * Guesses the text encoding of a stream by trying charsets in a fixed order and returning the
 * first whose decoder accepts every byte. The public detectCharset resets the caller's stream
 * before each try, so the stream must support reset with a mark covering all of its content. The
 * private overload reads the stream to the end, and identify then decodes it.
 */
package com.alderix.otg.storage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.nio.charset.UnsupportedCharsetException;

public class Metadata {
	
	private static final String TAG = "Metadata";
	public static final String CHARSET_BIG5 = "Big5";
	public static final String CHARSET_GB2312 = "GB2312";
	public static final String CHARSET_SHIFT_JIS = "SHIFT-JIS";
	public static final String CHARSET_EUC_JP = "EUC-JP";
	public static final String CHARSET_EUC_KR = "EUC-KR";
	public static final String CHARSET_CP949 = "CP949";
	public static final String CHARSET_KOI8_R = "KOI8-R";
	public static final String CHARSET_WINDOWS_1252 = "WINDOWS-1252";
	/**
	 * Order matters because the first charset that decodes without error wins, e.g. plain ASCII
	 * bytes are accepted by Big5 first; names the platform does not support are skipped by the
	 * catch below.
	 */
	private static final String[] encode_table = { CHARSET_BIG5, CHARSET_GB2312, CHARSET_SHIFT_JIS, CHARSET_EUC_JP, CHARSET_EUC_KR, CHARSET_CP949, CHARSET_KOI8_R,CHARSET_WINDOWS_1252,"NULL" };

	public Charset detectCharset(InputStream input) {
		Charset charset = null;
		for (String charsetName : encode_table) {
			try {
				input.reset();
				// A null result means this charset rejected the bytes or reading failed, so the
				// loop moves on; if no charset fits, null is returned.
				charset = detectCharset(input, Charset.forName(charsetName));
				if (charset != null) {
					break;
				}
			} catch (UnsupportedCharsetException e) {

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return charset;
	}
	
	private Charset detectCharset(InputStream is, Charset charset) {
		try {
			BufferedInputStream input = new BufferedInputStream(is);
			// A new decoder reports malformed or unmappable input by default, so decode throws on
			// bad bytes instead of replacing them.
			CharsetDecoder decoder = charset.newDecoder();
			decoder.reset();
			byte[] buffer = new byte[512];
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int count;
			// the bytes read are gathered and decoded as one input, so a multibyte character split
			// across two reads still decodes
			while ((count = input.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			// The wrapper is left open: closing it would close the caller's stream, which the
			// next charset resets.
			boolean identified = bytes.size() > 0 && identify(bytes.toByteArray(), decoder);

			if (identified) {
				return charset;
			} else {
				return null;
			}
		} catch (Exception e) {

		}
		return null;
	}

	private boolean identify(byte[] bytes, CharsetDecoder decoder) {
		try {
			// Decoding the whole buffer as final input makes a truncated multibyte sequence at the
			// end fail too.
			decoder.decode(ByteBuffer.wrap(bytes));
		} catch (UnmappableCharacterException e) {
			return false;
		} catch (MalformedInputException e) {
			return false;
		} catch (CharacterCodingException e) {
			return false;
		}
		return true;
	}
}
