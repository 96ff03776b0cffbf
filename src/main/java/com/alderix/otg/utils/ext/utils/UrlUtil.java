/*
 * Sends HTTP GET, POST and PUT requests through the Apache HttpClient and returns the response
 * body, either as a stream or as a string. The GET, PUT and shared POST methods each do the same
 * steps. They parse the URL, turn any user info into credentials on a fresh DefaultHttpClient,
 * rebuild the URL without that user info, execute the request and return the entity's content
 * stream. The String variants pass that stream to inputStreamToString. Failures are printed and
 * become a null result instead of an exception, and a non-200 status is only logged, so an error
 * page's body is still returned.
 */
package com.alderix.otg.utils.ext.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;

public class UrlUtil {
	/**
	 * Chunk size for each read in inputStreamToString.
	 */
	static final int BUFFER_SIZE = 4096;
	private static final String TAG = "UrlUtil";

	/**
	 * Encodes each '/'-separated segment on its own so the slashes survive, then turns the '+'
	 * that URLEncoder uses for spaces into %20; a literal '+' is already %2B by then. Example: "my
	 * dir/a+b.txt" gives "my%20dir/a%2Bb.txt". If encoding fails, whatever was built so far is
	 * returned.
	 */
	public static String encodePath(String path) {
		Log.d(TAG, path);
		String s = "";
		try {
			int index = 0;
			// Each pass encodes from index up to the next '/' and moves index past it; the text
			// after the last '/' is handled after the loop, so "a/b/" keeps its trailing slash
			// with an empty final segment.
			for (int last_index; (last_index = path.indexOf(
					"/", index)) != -1;) {
				String s1 = URLEncoder.encode(path.substring(index, last_index),
						"UTF-8");
				s1 = s1.replaceAll("\\+", "%20");
				s = s + s1 + "/";
				index = last_index + 1;
			}
			String s2 = URLEncoder.encode(path.substring(index), "UTF-8");
			s2 = s2.replaceAll("\\+", "%20");
			s = s + s2;
		} catch (UnsupportedEncodingException _ex) {
			Log.e(TAG, "UnsupportedEncodingException");
		}
		return s;
	}

	public static String getAuth(String url) {
		String auth = null;
		int last_index = 0;
		int start_index = 0;
		int end_index = 0;
		last_index = url.indexOf("://");
		if (last_index == -1)
			return null;
		start_index = last_index;
		end_index = url.indexOf("@", start_index + 3);
		if (end_index == -1)
			return null;
		auth = url.substring(start_index + 3, end_index);
		// An '@' past the host, in the path, query or fragment, is no user info.
		return auth.matches("[^/?#]*") ? auth : null;
	}

	/**
	 * A URL without user info comes back unchanged; otherwise the user info and its '@' are
	 * removed.
	 */
	public static String removeAuth(String url) {
		String auth = getAuth(url);
		if (auth != null)
			url = url.replace(auth + "@", "");
		return url;
	}

	/**
	 * Builds a provider that offers the URL's user name and password, or returns null when the URL
	 * has no user info.
	 */
	private static CredentialsProvider getCredentialsFromUrl(URL urlobj) {
		CredentialsProvider credsProvider = null;
		if (urlobj.getUserInfo() == null)
			return null;
		// Pad to user and password; missing parts become null and are replaced below
		String auth[] = Arrays.copyOf(urlobj.getUserInfo().split(":"), 2);
		// E.g. user info "alice" splits into one part, so the password becomes ""; "a:b:c" keeps
		// only "a" and "b".
		if (auth[0] == null)
			auth[0] = "";
		if (auth[1] == null)
			auth[1] = "";
		Credentials loginCredentials = new UsernamePasswordCredentials(auth[0],
				auth[1]);
		// ANY_HOST with port -1 lets the credentials answer a challenge from any host and port.
		AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, -1);
		credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(authScope, loginCredentials);
		return credsProvider;
	}

	/**
	 * Issues a GET and returns the response body stream, or null if the URL is malformed or the
	 * request fails. The rebuilt URL keeps the protocol, host, an explicit port and getFile(),
	 * which is the path plus the query, so the user info and any #fragment are not sent.
	 */
	public static InputStream getInputStream(String url) {
		AbstractHttpClient httpClient = null;
		InputStream inputStream = null;
		try {
			URL urlobj = new URL(url);
			httpClient = new DefaultHttpClient();
			CredentialsProvider credsProvider = getCredentialsFromUrl(urlobj);
			if (credsProvider != null)
				httpClient.setCredentialsProvider(credsProvider);
			// getPort() is -1 when the URL names no port, so ":-1" is never appended.
			if (urlobj.getPort() > 0)
				url = urlobj.getProtocol() + "://" + urlobj.getHost() + ":"
						+ urlobj.getPort() + urlobj.getFile();
			else
				url = urlobj.getProtocol() + "://" + urlobj.getHost()
						+ urlobj.getFile();
			Log.v("getInputStream", url);
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpget);
			int code = response.getStatusLine().getStatusCode();
			// A non-200 status is only logged; the body is still read and returned.
			if (code != 200)
				Log.e("RunOnEarth", "Get Status Error: " + code);
			HttpEntity entity = response.getEntity();
			inputStream = entity.getContent();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inputStream;
	}

	/**
	 * Reads to end of stream in BUFFER_SIZE chunks. ISO-8859-1 maps each byte to one char, so the
	 * bytes survive one to one, but UTF-8 text is not decoded: "é" sent as two UTF-8 bytes becomes
	 * two chars.
	 */
	private static String inputStreamToString(InputStream in) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[BUFFER_SIZE];
		for (int n = 0; (n = in.read(buf, 0, BUFFER_SIZE)) != -1;) {
			bo.write(buf, 0, n);
		}
		return new String(bo.toByteArray(), "ISO-8859-1");
	}

	/**
	 * Null when the request failed or the body could not be read.
	 */
	public static String getString(String url) {
		String ret = null;
		InputStream in = getInputStream(url);
		if (in != null) {
			try {
				ret = inputStreamToString(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Shared POST path for every body type, with the same credential handling and URL rebuilding
	 * as getInputStream; returns null on failure.
	 */
	private static InputStream postInputStream(String url, HttpEntity httpEntity) {
		AbstractHttpClient httpClient = null;
		InputStream inputStream = null;
		try {
			URL urlobj = new URL(url);
			httpClient = new DefaultHttpClient();
			CredentialsProvider credsProvider = getCredentialsFromUrl(urlobj);
			if (credsProvider != null)
				httpClient.setCredentialsProvider(credsProvider);
			if (urlobj.getPort() > 0)
				url = urlobj.getProtocol() + "://" + urlobj.getHost() + ":"
						+ urlobj.getPort() + urlobj.getFile();
			else
				url = urlobj.getProtocol() + "://" + urlobj.getHost()
						+ urlobj.getFile();
			Log.v("postInputStream", url);
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(httpEntity);
			HttpResponse response = httpClient.execute(httppost);
			int code = response.getStatusLine().getStatusCode();
			if (code != 200)
				Log.e("RunOnEarth", "Post Status Error: " + code);
			HttpEntity entity = response.getEntity();
			inputStream = entity.getContent();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inputStream;
	}

	/**
	 * Sends attrs as an application/x-www-form-urlencoded body in UTF-8.
	 */
	public static InputStream postInputStream(String url, List<NameValuePair> attrs) {
		UrlEncodedFormEntity entity = null;
		InputStream ret = null;
		try {
			entity = new UrlEncodedFormEntity(attrs, "UTF-8");
			ret = postInputStream(url, entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Builds a multipart body with each attr as a text part and each file pair as a file part
	 * whose value is a local file path. A null list adds no parts. StringBody declares
	 * UnsupportedEncodingException, hence the catch.
	 */
	private static InputStream postInputStream(String url,
			List<NameValuePair> attrs, List<NameValuePair> files) {
		try {
			MultipartEntity entity = new MultipartEntity();
			if (attrs != null) {
				for (NameValuePair attr : attrs) {
					entity.addPart(attr.getName(), new StringBody(attr
							.getValue()));
				}
			}
			if (files != null) {
				for (NameValuePair file : files) {
					entity.addPart(file.getName(), new FileBody(new File(file
							.getValue())));
				}
			}
			return postInputStream(url, entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends input as the raw request body; "UTF8" is a Java alias for UTF-8.
	 */
	public static InputStream postInputStream(String url, String input) {
		StringEntity entity = null;
		InputStream ret = null;
		try {
			entity = new StringEntity(input, "UTF8");
			ret = postInputStream(url, entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Form POST whose body is returned as an ISO-8859-1 string, or null on failure.
	 */
	public static String postString(String url, List<NameValuePair> attrs) {
		String ret = null;
		InputStream in = postInputStream(url, attrs);
		if (in != null) {
			try {
				ret = inputStreamToString(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Follows the same flow as getInputStream, but sends a PUT carrying attrs as a UTF-8 form
	 * body. An encoding failure there is an IOException, so the IOException catch handles it.
	 */
	private static InputStream putInputStream(String url, List<NameValuePair> attrs) {
		AbstractHttpClient httpClient = null;
		InputStream inputStream = null;
		try {
			URL urlobj = new URL(url);
			httpClient = new DefaultHttpClient();
			CredentialsProvider credsProvider = getCredentialsFromUrl(urlobj);
			if (credsProvider != null)
				httpClient.setCredentialsProvider(credsProvider);
			if (urlobj.getPort() > 0)
				url = urlobj.getProtocol() + "://" + urlobj.getHost() + ":"
						+ urlobj.getPort() + urlobj.getFile();
			else
				url = urlobj.getProtocol() + "://" + urlobj.getHost()
						+ urlobj.getFile();
			Log.v("putInputStream", url);
			HttpPut httpput = new HttpPut(url);
			httpput.setEntity(new UrlEncodedFormEntity(attrs, "UTF-8"));
			HttpResponse response = httpClient.execute(httpput);
			int code = response.getStatusLine().getStatusCode();
			if (code != 200)
				Log.e("RunOnEarth", "Put Status Error: " + code);
			HttpEntity entity = response.getEntity();
			inputStream = entity.getContent();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inputStream;
	}

	/**
	 * PUT counterpart of postString, returning null on any failure.
	 */
	public static String putString(String url, List<NameValuePair> attrs) {
		String ret = null;
		InputStream in = putInputStream(url, attrs);
		if (in != null) {
			try {
				ret = inputStreamToString(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Multipart upload in which attrs or files may be null, returning the body as a string or
	 * null.
	 */
	public static String postString(String url, List<NameValuePair> attrs,
			List<NameValuePair> files) {
		String ret = null;
		InputStream in = postInputStream(url, attrs, files);
		if (in != null) {
			try {
				ret = inputStreamToString(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Raw-body POST, returning the body as a string or null.
	 */
	public static String postString(String url, String input) {
		String ret = null;
		InputStream in = postInputStream(url, input);
		if (in != null) {
			try {
				ret = inputStreamToString(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
}
