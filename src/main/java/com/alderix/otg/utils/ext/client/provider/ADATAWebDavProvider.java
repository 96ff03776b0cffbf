/*
 * Exposes a WebDAV server as a file provider through the Sardine client, with settings read from
 * mInfo. _connect checks that the server's /webdav root exists, then stores the client and a
 * credential-bearing URL prefix. _list, _sort and _search each fetch the current directory from
 * the server and turn every resource into a JSON entry (name, isDirectory, date, uri,
 * thumbnailPath, mime), with folders placed before files. _move, _delete and _createDirectory act
 * on full URLs built from that prefix. Every operation uses sardine and mUriPrefix, so _connect
 * must succeed first, and _disconnect clears both.
 */
package com.alderix.otg.utils.ext.client.provider;

import android.net.Uri;
import android.util.Log;

import com.alderix.otg.utils.ext.utils.LogUtil;
import com.alderix.otg.utils.ext.utils.MimeUtil;
import com.alderix.otg.utils.ext.utils.UrlUtil;
import com.googlecode.sardine.DavResource;
import com.googlecode.sardine.Sardine;
import com.googlecode.sardine.SardineFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADATAWebDavProvider extends ADATAProvider {
    /**
     * Created by _connect and set to null by _disconnect; the other operations dereference it
     * without checking.
     */
    private Sardine sardine;
    private String mUriPrefix;

    @Override
    protected void _connect() throws ADATAProviderException {
        String host = mInfo.optString("host");
        // optInt falls back to 8080 when "port" is absent or cannot be read as an integer.
        int port = mInfo.optInt("port", 8080);

        if (host == null || host.length() == 0) {
            throw new ADATAProviderException("No Host Available");
        }

        // This URL holds no credentials because Sardine receives them separately through begin().
        String hostUrl = "http://" + host + ":" + port + "/webdav";

        String username = mInfo.optString("username");
        String password = mInfo.optString("password");

        // Absent or empty credentials are passed to begin() as "" rather than null.
        if (username == null || username.length() == 0) {
            username = "";
        }

        if (password == null || password.length() == 0) {
            password = "";
        }

        sardine = SardineFactory.begin(username, password);

        try {
            // Checking that the /webdav root exists serves as the login test: a false result means
            // "Unable to Login", an IOException means "IO Exception", and in both cases mUriPrefix
            // stays unset.
            if (!sardine.exists(hostUrl)) {
                LogUtil.e("Login by " + username + " failed");
                throw new ADATAProviderException("Unable to Login");
            } else {
                // Credentials are embedded in the prefix, percent-encoded, so that item URIs can be
                // opened directly
                mUriPrefix = "http://" + Uri.encode(username) + ":" + Uri.encode(password) + "@" + host + ":" + port + "/webdav";
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new ADATAProviderException("IO Exception");
        }
    }

    @Override
    protected void _disconnect() throws ADATAProviderException {
        // Disconnecting without a prior connect is allowed; only the fields are reset.
        if (sardine != null) {
            sardine.disconnect();
        }
        mUriPrefix = null;
        sardine = null;
    }

    @Override
    protected void _changeDirectory(String directory) throws ADATAProviderException {

    }

    @Override
    protected void _parentDirectory() throws ADATAProviderException {

    }

    @Override
    protected JSONObject _list(boolean refresh) throws ADATAProviderException {
        JSONObject content = new JSONObject();
        JSONArray folders = new JSONArray();
        JSONArray files = new JSONArray();

        try {
            // The listing comes from the server on every call, so the result reflects current
            // remote state rather than any cached copy.
            List<DavResource> resources = sardine.list(mUriPrefix + UrlUtil.encodePath(currentWorkingDirectory));

            for(DavResource item : resources) {
                JSONObject jsonList = new JSONObject();
                jsonList.put("name", item.getName());
                jsonList.put("isDirectory", item.isDirectory());
                // _list stores the modification time under "date", while _sort and _search store
                // the creation time under the same key.
                jsonList.put("date", item.getModified());
                // The item uri repeats the listed directory's URL with the encoded item name
                // appended, so it can be passed straight back to _move or _delete.
                String uri = mUriPrefix + UrlUtil.encodePath(currentWorkingDirectory) + UrlUtil.encodePath(item.getName());
                jsonList.put("uri", uri);

                // Thumbnails mirror the item path under /.thumbnail with ".jpg" appended; for
                // directory /photos/ and item a.png the path ends in /.thumbnail/photos/a.png.jpg,
                // provided encoding leaves those characters unchanged.
                String thumbnailPath = mUriPrefix + "/.thumbnail" + UrlUtil.encodePath(currentWorkingDirectory) + UrlUtil.encodePath(item.getName()) + ".jpg";
                jsonList.put("thumbnailPath", thumbnailPath);

                String mime = MimeUtil.getMimeTypeFromFilename(item.getName());
                jsonList.put("mime", mime);

                // Splitting into two arrays puts folders first while keeping the server's order
                // within each group.
                if(item.isDirectory()) {
                    folders.put(jsonList);
                } else {
                    files.put(jsonList);
                }
            }
            // Folders first, then files
            JSONArray list = new JSONArray();
            // Folders are copied first and files second, producing one combined "list".
            for(int i=0; i<folders.length(); i++) {
                list.put(folders.get(i));
            }

            for(int i=0; i<files.length(); i++) {
                list.put(files.get(i));
            }

            content.put("list", list);
            content.put("isRoot", rootDirectory());
        } catch (JSONException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
          throw new ADATAProviderException("IO Exception");
        } catch (NullPointerException e) {
          e.printStackTrace();
        }

        // A separate try block ensures "currentDir" is set even when the listing step failed with
        // a swallowed exception.
        try {
            content.put("currentDir", mUriPrefix + UrlUtil.encodePath(currentWorkingDirectory));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return content;
    }

    @Override
    protected void _move(List<JSONObject> moveObjects)
            throws ADATAProviderException {
        // Moves run in list order; the first IOException stops the loop and earlier moves are not
        // undone.
        for (JSONObject obj : moveObjects) {
            String sourcePath = obj.optString("uri");
            // optString yields "" when "destinationPath" is missing, and that value goes to
            // sardine unchanged.
            String destinationPath = obj.optString("destinationPath");
            try {
                sardine.move(sourcePath, destinationPath);
            } catch (IOException e) {
                e.printStackTrace();
                throw new ADATAProviderException("IO Exception");
            }
        }
    }

    @Override
    protected void _delete(List<JSONObject> deleteObjects)
            throws ADATAProviderException {
        for (JSONObject object : deleteObjects) {
            String targetPath = object.optString("uri");
            // The uri contains the prefix's credentials, so the log receives it after
            // UrlUtil.removeAuth rather than raw.
            Log.i("Webdav", UrlUtil.removeAuth(targetPath));
            try {
                sardine.delete(targetPath);
            } catch (IOException e) {
                e.printStackTrace();
                throw new ADATAProviderException("IO Exception");
            }
        }
    }

    @Override
    protected void _createDirectory(String directoryName)
            throws ADATAProviderException {
        String uri;
        try {
            // The new folder's URL is built the same way as an item uri, from the encoded working
            // directory and the encoded name.
            uri = mUriPrefix + UrlUtil.encodePath(currentWorkingDirectory) + UrlUtil.encodePath(directoryName);

            sardine.createDirectory(uri);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ADATAProviderException("IO Exception");
        }
    }

    @Override
    protected JSONObject _sort(Comparator<JSONObject> comparator)
            throws ADATAProviderException {
        JSONObject content = new JSONObject();
        JSONArray folders = new JSONArray();
        JSONArray files = new JSONArray();

        try {
            // Sorting fetches a fresh listing instead of reusing the last _list result.
            List<DavResource> resources = sardine.list(mUriPrefix + UrlUtil.encodePath(currentWorkingDirectory));

            for(DavResource item : resources) {
                JSONObject jsonList = new JSONObject();
                jsonList.put("name", item.getName());
                jsonList.put("isDirectory", item.isDirectory());
                jsonList.put("date", item.getCreation());
                String uri = mUriPrefix + UrlUtil.encodePath(currentWorkingDirectory) + UrlUtil.encodePath(item.getName());
                jsonList.put("uri", uri);

                String thumbnailPath = mUriPrefix + "/.thumbnail" + UrlUtil.encodePath(currentWorkingDirectory) + UrlUtil.encodePath(item.getName()) + ".jpg";
                jsonList.put("thumbnailPath", thumbnailPath);

                String mime = MimeUtil.getMimeTypeFromFilename(item.getName());
                jsonList.put("mime", mime);

                if(item.isDirectory()) {
                    folders.put(jsonList);
                } else {
                    files.put(jsonList);
                }
            }

            // Sort Folders
            List<JSONObject> folderSortList = new ArrayList<JSONObject>();
            // An entry whose getJSONObject call throws is printed and left out of the sorted
            // output.
            for(int i=0; i<folders.length(); i++) {
                try {
                    folderSortList.add(folders.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A null comparator keeps the server's order; folders still come before files either
            // way.
            if(comparator != null){
                Collections.sort(folderSortList, comparator);
            }

            // Sort Files
            List<JSONObject> fileSortList = new ArrayList<JSONObject>();
            for(int i=0; i<files.length(); i++) {
                try {
                    fileSortList.add(files.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(comparator != null){
                Collections.sort(fileSortList, comparator);
            }

            // Appending the sorted files to the sorted folders keeps folders ahead regardless of
            // what the comparator says.
            folderSortList.addAll(fileSortList);

            JSONArray list = new JSONArray(folderSortList);
            content.put("list", list);
            content.put("isRoot", rootDirectory());
        } catch (IOException e) {
            e.printStackTrace();
            throw new ADATAProviderException("IO Exception");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return content;
    }

    @Override
    protected JSONObject _search(String keyword) throws ADATAProviderException {
        JSONObject content = new JSONObject();
        JSONArray folders = new JSONArray();
        JSONArray files = new JSONArray();

        try {
            List<DavResource> resources = sardine.list(mUriPrefix + UrlUtil.encodePath(currentWorkingDirectory));

            for(DavResource item : resources) {
                String name = item.getName();
                // Both strings are lowercased, so "Photo" matches keyword "PHO"; toLowerCase uses
                // the default locale.
                if (name.toLowerCase().contains(keyword.toLowerCase())) {
                    JSONObject jsonList = new JSONObject();
                    jsonList.put("name", item.getName());
                    jsonList.put("isDirectory", item.isDirectory());
                    jsonList.put("date", item.getCreation());
                    String uri = mUriPrefix + UrlUtil.encodePath(currentWorkingDirectory) + UrlUtil.encodePath(item.getName());
                    jsonList.put("uri", uri);

                    String thumbnailPath = mUriPrefix + "/.thumbnail" + UrlUtil.encodePath(currentWorkingDirectory) +UrlUtil.encodePath(item.getName()) + ".jpg";
                    jsonList.put("thumbnailPath", thumbnailPath);

                    String mime = MimeUtil.getMimeTypeFromFilename(item.getName());
                    jsonList.put("mime", mime);

                    if (item.isDirectory()) {
                        folders.put(jsonList);
                    } else {
                        files.put(jsonList);
                    }
                }
            }
            // Collect folders
            List<JSONObject> jsonSortList = new ArrayList<JSONObject>();
            // Matching folders are collected first and matching files after them, each in server
            // order, without applying any comparator.
            for (int i = 0; i < folders.length(); i++) {
                try {
                    jsonSortList.add(folders.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Collect files after the folders
            for (int i = 0; i < files.length(); i++) {
                try {
                    jsonSortList.add(files.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            JSONArray list = new JSONArray(jsonSortList);
            content.put("list", list);
            content.put("isRoot", rootDirectory());
        } catch (IOException e) {
            e.printStackTrace();
            throw new ADATAProviderException("IO Exception");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return content;
    }
}
