/*
 * Replacement for com.googlecode.sardine.DavResource (the old Sardine WebDAV client), made to go
 * with the replacement Sardine interface: it wraps a resource listed by Sardine 5.0.1
 * (com.github.sardine) and keeps only the getters the app calls.
 */
package com.googlecode.sardine;

import java.util.Date;

public class DavResource {

	private final com.github.sardine.DavResource mResource;

	DavResource(com.github.sardine.DavResource resource) {
		mResource = resource;
	}

	public String getName() {
		return mResource.getName();
	}

	public boolean isDirectory() {
		return mResource.isDirectory();
	}

	public Date getCreation() {
		return mResource.getCreation();
	}

	public Date getModified() {
		return mResource.getModified();
	}
}
