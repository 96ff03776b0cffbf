/*
 * Copies one file from src to dst, where either side is a plain path or, on Lollipop and later, a
 * Storage Access Framework document URI that SAFSDAbsoluteProvider recognises. SAF sources are
 * read through a shared ContentResolver, and a missing SAF target is first created through
 * DocumentsContract. Progress travels from a progress-counting input stream to a listener that
 * forwards the bytes read and the source size to the caller's ADATADownloaderProgress. download
 * returns false when opening or copying throws. Otherwise it calls onComplete and returns true.
 */
package com.alderix.otg.downloader;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Log;

import com.alderix.otg.AirElite;
import com.alderix.otg.aboveLollipop.SAFSDAbsoluteProvider;
import com.alderix.otg.utils.ext.client.downloader.ADATADownloaderInterface;
import com.alderix.otg.utils.ext.client.downloader.ADATADownloaderProgress;
import com.googlecode.sardine.Sardine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;

public class ADATAOTGUploader implements ADATADownloaderInterface {

	private static final String	TAG			= "ADATAOTGUploader";
	private final boolean		isLollipop	= Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	Sardine							sardine;

	private SAFSDAbsoluteProvider extSD;

	private String							mExtTAG;


	public ADATAOTGUploader(final String extTag) {
		if (extSD == null) {
			extSD = new SAFSDAbsoluteProvider();
		}
		this.mExtTAG=extTag;
	}

	ProgressFileInputStream				progressFileInputStream;
	ProgressFileInputStreamSD			progressFileInputStreamExtSD;

	/**
	 * The listener is kept in a field, so one instance remembers it from one download() call to
	 * the next; the stream fields are cleared at the end of each call.
	 */
	ProgressFileInputStreamListener	plistener	= null;
	InputStream							is			= null;
	OutputStream						os			= null;
	File								localFile	= null;
	/**
	 * Set when the class loads, so AirElite.getInstance() must already exist before this class is
	 * first used.
	 */
	private static ContentResolver		cr=AirElite.getInstance().getContentResolver();

	@Override
	public boolean download(final String	src, 
								final String	dst,
								final ADATADownloaderProgress listener) {
		Log.d(TAG, "Download:Source:" + src + "\nDst:" + dst);
		// Stays 0, so every copy and its progress count start at byte 0.
		long downloadSize = 0;
		// A SAF source is opened as a stream, and failing to open it returns false before any
		// listener is made. A plain path is only wrapped in a File here.
		if(isLollipop &&extSD.isSAFStruct(src)){
			 try {
				is = cr.openInputStream(Uri.parse(src));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return false;
			} catch (Exception e1) {
				e1.printStackTrace();
				return false;
			}
		}else{
			localFile = new File(src);
		}

		// Built only on the first call, so a reused instance keeps reporting the first file's
		// total size. For a SAF stream, the size is available(), the byte count readable without
		// blocking. For a missing local file, length() gives 0.
		if(plistener == null){
			if(extSD.isSAFStruct(src)&&isLollipop){
				try {
					if(is!=null){
						createProgreamListener(listener, is.available());
						}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				createProgreamListener(listener, localFile.length());
			}
													
		}

		try{
			// Equal paths skip the copy, yet still reach onComplete and return true.
			if(!src.equals(dst)) {
				Map<String, String> requestHeaders=null;
				if(extSD.isSAFStruct(dst) && isLollipop){
					requestHeaders = Collections.singletonMap("Range", "bytes="+downloadSize + "-");
					os = this.convertOuputStream(Uri.parse(dst));
				}else{
					requestHeaders = Collections.singletonMap("Range", "bytes="+downloadSize + "-");
					os = this.convertOuputStream(new File(dst));
				}

				Log.d(TAG, "not same file");
				// copyFile closes both the wrapped source and os, so a stream opened here is not
				// reused after this call.
				if(progressFileInputStream==null && localFile!=null){ //Plain file path
					progressFileInputStream=new ProgressFileInputStream(localFile, plistener);
					progressFileInputStream.setTotalBytesRead(downloadSize);
					this.copyFile(progressFileInputStream, os);
				}
				if(progressFileInputStreamExtSD==null&&is!=null){ //SAF document
					progressFileInputStreamExtSD=new ProgressFileInputStreamSD(is, plistener);
					progressFileInputStreamExtSD.setTotalBytesRead(downloadSize);
					this.copyFile(progressFileInputStreamExtSD, os);
				}
			}	
		}catch(Exception ex){
			Log.i(TAG, "ADATAOTGUploadercatch");
			ex.printStackTrace();	
			return false;
		}finally{
			Log.i(TAG, "ADATAOTGUploaderfinally");
			// Each call copies through a stream of its own, so a second download copies again.
			progressFileInputStream = null;
			progressFileInputStreamExtSD = null;
		}
		// A null listener is allowed; the copy simply runs without reports.
		if(listener != null) {
			listener.onComplete();
		}
		return true;
	}

	@Override
	public void cancel() {
	}

	@Override
	public void reset() {
	}


	private void createProgreamListener(final ADATADownloaderProgress	listener, 
																						final long			totalSize) {
		// totalSize is captured now, and each onProgress passes (bytes read so far, totalSize).
		plistener = new ProgressFileInputStreamListener() {

			@Override
			public void onProgress(final int totalBytesRead) {
				if(listener!=null){
					listener.onProgress(totalBytesRead, totalSize);
				}
			}

		};
	}

	private void copyFile(final InputStream src, 
								final OutputStream dst) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    try {
		    // Copies in 1024-byte chunks until read returns -1.
		    while ((read = src.read(buffer, 0, buffer.length)) != -1) {
		        dst.write(buffer, 0, read);
		    }
	    }catch(IOException e){
	    	e.printStackTrace();
	    	throw e;
	    }finally{
	    	if(src!=null)
				try {
					src.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	if(dst!=null)
				try {
					dst.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    }
	}


	@SuppressWarnings("deprecation")
	private OutputStream convertOuputStream(final File f) {
		FileOutputStream OutputStreamFromFile=null;
		try {
			// Opening truncates an existing file. If the file cannot be opened, for example
			// because its parent directory is missing, this returns null.
			OutputStreamFromFile = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return OutputStreamFromFile;
	}


	/**
	 * A SAF target that does not exist yet is created first, and the URI the provider gives for it
	 * is opened; an existing one is opened as it is. A null mExtTAG returns null.
	 */
	private OutputStream convertOuputStream(Uri f) {
		OutputStream OutputStreamFromUri=null;
		try{
			if(mExtTAG!= null){
				// Existence is checked on the plain file-system path that matches the SAF URI.
				String revertPath = extSD.revertToNonSAFExtSD(f.toString(), mExtTAG);
				File file = new File(revertPath);
				if(!file.exists()){
					if (f.toString().contains("%2F")){ //Inside a sub directory
								// The parent keeps the last "%2F" (+3). For "...%2Fdir%2Fa.txt",
								// the parent is "...%2Fdir%2F" and fileName is "a.txt".
								Uri parentUri=Uri.parse(f.toString().substring(0, f.toString().lastIndexOf("%2F")+3));
								String fileName=f.toString().substring(parentUri.toString().length());
								f = DocumentsContract.createDocument(cr, parentUri, "*/*", fileName);
					}else{ //Directly under the SAF root
						// With no "%2F", the name is whatever follows the common SAF root URI's
						// text.
						Uri parentUri =extSD.getCommonSAF();
						String fileName=f.toString().substring(parentUri.toString().length());
						f = DocumentsContract.createDocument(cr, parentUri, "*/*", fileName);
					}	
				}
				// Opens the created or existing document; a FileNotFoundException yields null.
				OutputStreamFromUri=cr.openOutputStream(f);
				return OutputStreamFromUri;
			}
			Log.d(TAG, "convertOutputStreamFailed");
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}
		return OutputStreamFromUri;
	}
}
