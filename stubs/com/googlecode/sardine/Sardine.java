/*
 * Replacement for com.googlecode.sardine.Sardine (the old Sardine WebDAV client). The served old
 * version lacks list, the 4-argument put and disconnect, so this interface keeps only the members
 * the app calls; SardineFactory hands the work to Sardine 5.0.1 (com.github.sardine).
 */
package com.googlecode.sardine;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface Sardine {

	/**
	 * The resources inside the directory at url, without the directory itself.
	 */
	List<DavResource> list(String url) throws IOException;

	void put(String url, InputStream dataStream) throws IOException;

	/**
	 * Uploads contentLength bytes of dataStream, sending the given headers with the request.
	 */
	void put(String url, InputStream dataStream, Map<String, String> headers, long contentLength) throws IOException;

	void delete(String url) throws IOException;

	void createDirectory(String url) throws IOException;

	void move(String sourceUrl, String destinationUrl) throws IOException;

	boolean exists(String url) throws IOException;

	/**
	 * Closes the connections of this client.
	 */
	void disconnect();
}
