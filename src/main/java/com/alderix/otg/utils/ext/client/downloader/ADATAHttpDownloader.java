package com.alderix.otg.utils.ext.client.downloader;

import com.alderix.otg.utils.ext.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP downloader; the client is static and shared by all instances.
 */
public class ADATAHttpDownloader implements ADATADownloaderInterface {
	private InputStream mInputStream;
	private FileOutputStream mOutputStream;
	
	private static DefaultHttpClient mClient = null;
	private HttpResponse mResponse;
	private HttpGet mRequest;
	private boolean downloadCancelled;
	
	public ADATAHttpDownloader() {
		if(mClient == null){
			renewClient();
		}
	}
	
	@Override
	public boolean download(String url, String local, ADATADownloaderProgress progress) {
		mRequest = new HttpGet(url);
		
		downloadCancelled = false;
		LogUtil.e("ADATAHttpDownloader read " + url);
		File partFile = new File(local + ".part");
		try{
			long readByteSize = 0;
			File localFile = new File(local);
			// The body is written to a ".part" file that becomes the local file only once it is
			// whole, so an existing file is a finished download and the Range header is built but
			// never sent.
			if(localFile.exists()) {
				readByteSize = localFile.length();		
				mRequest.addHeader("Range", "bytes=" + readByteSize + "-");  
				LogUtil.e("localFile.exists, start from " + readByteSize);
				LogUtil.w("Download Complete " + url);
				if(progress != null) progress.onComplete();
				return true;
			}
			else {
				// Reports a start of 0 of 1 before the real length is known.
				if(progress != null) progress.onProgress(0, 1);
				mClient.getConnectionManager().closeExpiredConnections();
				// Drops all idle pooled connections before each request.
				mClient.getConnectionManager().closeIdleConnections(0, TimeUnit.SECONDS);
				mResponse = mClient.execute(mRequest);
				// An error status, such as not found, fails the download: its body is not the file.
				if(mResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
					throw new IOException(mResponse.getStatusLine().toString());
				
				long responseByteSize = mResponse.getEntity().getContentLength();
				// A content length of -1, unknown (as for a chunked body), reads to the end of the
				// stream; a length of 0 skips reading.
				if(responseByteSize > readByteSize || responseByteSize < 0) {
					mInputStream = mResponse.getEntity().getContent();
					// Appends only when bytes were already counted; here that count is always 0,
					// so the file is overwritten.
					mOutputStream = new FileOutputStream(partFile, (readByteSize != 0));
			
					byte[] buffer = new byte[64 - 1];
			
					int length = -1;
					// Cancel is checked between reads, so it takes effect after the current read
					// returns.
					while(!downloadCancelled && (length = mInputStream.read(buffer)) > 0)   
					{   
						mOutputStream.write(buffer, 0 , length);   
						readByteSize += length;
						if(progress != null) progress.onProgress(readByteSize, responseByteSize);
					}  
				}
				
				if(readByteSize >= responseByteSize){
					if(progress != null) progress.onProgress(responseByteSize, responseByteSize);
				}
				else {
					if(mRequest != null){
						mRequest.abort();
						// A short read reports progress back to 0 of the expected total.
						if(progress != null) progress.onProgress(0, responseByteSize);
					}
				}
				if (mInputStream != null) mInputStream.close();				
				mInputStream = null;
				if (mOutputStream != null) mOutputStream.close();				
				mOutputStream = null;
				// A stream that ended short of its length, with no cancel, fails the download.
				if(!downloadCancelled && readByteSize < responseByteSize)
					throw new IOException("Download ended at " + readByteSize + " of " + responseByteSize);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			LogUtil.e("Download Failed " + url);
			// Any exception replaces the shared client and deletes the partial file.
			renewClient();
			partFile.delete();
			return false;
		}
		
		// A cancelled download leaves no file and returns false.
		if(downloadCancelled){
			LogUtil.w("Download Cancelled " + url);
			partFile.delete();
			return false;
		}
		partFile.renameTo(new File(local));
		LogUtil.w("Download Complete " + url);
		if(progress != null) progress.onComplete();
		
		return true;
	}

	private void renewClient(){
		mClient = new DefaultHttpClient();
		
		ClientConnectionManager mgr = mClient.getConnectionManager();
		HttpParams params = mClient.getParams();
		// Connect and read timeouts are each 7500 ms.
		HttpConnectionParams.setConnectionTimeout(params, 15000 / 2);
		HttpConnectionParams.setSoTimeout(params, 15000 / 2);
		
		// Rebuilds the client on a thread-safe connection manager with the same schemes and
		// timeouts.
		mClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
	}

	@Override
	public void cancel() {
		downloadCancelled = true;
	}
	@Override
	public void reset() {
		downloadCancelled = false;
	}
}
