package com.alderix.otg.utils.cgirequest;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Sends one CGI request (a GET of the given URL) in the background and hands the body, parsed as
 * a JSON object, to the listener on the UI thread. A failed request, a status other than 200 or a
 * body that is not a JSON object calls onFail. The listener may be null when the result is not
 * needed.
 */
public class AsyncCGI extends AsyncTask<Void, Void, JSONObject> {

	private String mUrl;
	private OnCGIResultListener mListener;

	public AsyncCGI(String url, OnCGIResultListener listener) {
		mUrl = url;
		mListener = listener;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse httpResponse = httpclient.execute(new HttpGet(mUrl));
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// The unread body of a failed reply is closed so its connection is let go; it is
				// never parsed.
				httpResponse.getEntity().getContent().close();
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// readLine drops the line breaks, so they are put back; the JSON parse does not
				// depend on them.
				builder.append(line).append("\n");
			}
			reader.close();
			return new JSONObject(new JSONTokener(builder.toString()));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			// thrown by HttpGet for a malformed URL
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early return and the caught exceptions, so each
			// request's client is shut down.
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		// onPostExecute runs on the UI thread, so both listener callbacks do too.
		if (mListener == null)
			return;
		if (json != null)
			mListener.onSuccess(json);
		else
			mListener.onFail();
	}
}
