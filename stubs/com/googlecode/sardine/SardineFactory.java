/*
 * Replacement for com.googlecode.sardine.SardineFactory (the old Sardine WebDAV client). The
 * served old version lacks list, the 4-argument put and disconnect, so begin returns the
 * replacement Sardine interface, backed by a Sardine 5.0.1 (com.github.sardine) client that does
 * the work.
 */
package com.googlecode.sardine;

import com.github.sardine.impl.SardineImpl;

import org.apache.http.entity.InputStreamEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SardineFactory {

	public static Sardine begin(String username, String password) {
		return new SardineAdapter(new SardineImpl(username, password));
	}

	private static class SardineAdapter implements Sardine {

		private final SardineImpl mSardine;

		SardineAdapter(SardineImpl sardine) {
			mSardine = sardine;
		}

		@Override
		public List<DavResource> list(String url) throws IOException {
			List<com.github.sardine.DavResource> found = mSardine.list(url);
			List<DavResource> resources = new ArrayList<DavResource>();
			// The server answers with the directory itself first, then its members
			for (int i = 1; i < found.size(); i++) {
				resources.add(new DavResource(found.get(i)));
			}
			return resources;
		}

		@Override
		public void put(String url, InputStream dataStream) throws IOException {
			mSardine.put(url, dataStream);
		}

		@Override
		public void put(String url, InputStream dataStream, Map<String, String> headers, long contentLength) throws IOException {
			mSardine.put(url, new InputStreamEntity(dataStream, contentLength), headers);
		}

		@Override
		public void delete(String url) throws IOException {
			mSardine.delete(url);
		}

		@Override
		public void createDirectory(String url) throws IOException {
			mSardine.createDirectory(url);
		}

		@Override
		public void move(String sourceUrl, String destinationUrl) throws IOException {
			mSardine.move(sourceUrl, destinationUrl);
		}

		@Override
		public boolean exists(String url) throws IOException {
			return mSardine.exists(url);
		}

		@Override
		public void disconnect() {
			mSardine.shutdown();
		}
	}
}
