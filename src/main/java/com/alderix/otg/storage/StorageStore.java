/*
 * Tracks the device's storage roots and builds a media database for each one. The roots are the
 * built-in external directory plus every non-primary volume, and each is tagged as OTG USB, SD
 * card or none from lines of /proc/mounts. updateDBFromMountStorage marks a storage as scanned and
 * queues it. executeWriteDB then starts one recursive folder scan on a thread pool.
 * DetectThreadState, posted every second on a Handler, waits until the pool has terminated, then
 * passes the collected dbList to DataBaseDataSource.fastCreateMedia. Its createDBFinish callback
 * starts the next storage in the queue. setStorageStore must run first, because mContext is used
 * to read volumes, open the database and show toasts.
 */
package com.alderix.otg.storage;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.alderix.otg.lib.ADATAutils.ADATAMimeUtils;
import com.mpatric.mp3agic.EncodedText;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;
import com.alderix.otg.storage.database.DataBaseDataSource;
import com.alderix.otg.storage.database.DataBaseListener;
import com.alderix.otg.storage.database.DataBasic;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Holds every known storage root keyed by path, and queues storages so that only one database
 * build runs at a time; dbUpdating stays true from the start of a scan until createDBFinish
 * clears it.
 */
public class StorageStore implements DataBaseListener{

	private  String TAG = "StorageStore";
	private static final int DETECT_THREAD_PERIOD_MS = 1000;
	public  static final String EXTERNAL_STORAGE_NONE_TAG = "storage tag is none";
	private   Context mContext ;
	private Handler mHandler;

	private static Object instanceLock = new Object(); //單例
	private static StorageStore instance = null; //單例

	/**
	 * Storages waiting for a scan; created on the first updateDBFromMountStorage, and
	 * executeWriteDB polls one at a time.
	 */
	private Queue<StorageState> mdbCreateQueue;

	/**
	 * Media rows collected by the current scan: cleared when each scan starts, filled from the
	 * pool thread and read by DetectThreadState.
	 */
	private List<DataBasic> dbList;
	private List<LinuxStorageState> linuxMountList =null;

	/**
	 * Keyed by storage path; getSpecificStorage and init create it when null, so getStorageList
	 * returns null before either runs.
	 */
	private HashMap<String,StorageState>StorageList =null;
	DataBaseDataSource db ;
	private boolean  dbUpdating = false;
	private String sdroot;

	public static StorageStore getInstance()
	{
		// Holding the lock makes the null check and the creation one step, so concurrent first
		// calls create a single instance.
		synchronized (instanceLock)
		{
			if (instance == null)
			{
				instance = new StorageStore();
			}
		}
		return instance;
	}

	public void setStorageStore(Context context)
	{
		this.mContext = context;
	}

	/**
	 * For the EXTERNAL_STORAGE_NONE_TAG key, returns the first storage met in HashMap order that
	 * is already scanned and not an SD root. If none qualifies, it falls back to a plain lookup of
	 * the tag.
	 */
	public StorageState getSpecificStorage(String target)
	{
		if(StorageList ==null )
			StorageList = new HashMap<String,StorageState>();

		if(EXTERNAL_STORAGE_NONE_TAG.equals(target) && StorageList.size()>0)
		{
			for(String key : StorageList.keySet())
			{
				if(StorageList.get(key).isScan() && !StorageList.get(key).isSDRoot())
					return StorageList.get(key);
			}

			return StorageList.get(target);
		}
		else
			return StorageList.get(target);
	}

	public HashMap<String,StorageState> getStorageList()
	{
		return StorageList;
	}

	/**
	 * Only storages that already hold data for the mime type are marked for refresh; the others
	 * are left untouched.
	 */
	public void restartQueryMime(String mimeType)
	{
		if(StorageList!=null)
		{
			for(String key: StorageList.keySet())
			{
				StorageState storage = StorageList.get(key);
				if(storage.findMimeData(mimeType)!=null)
				{
					storage.needRefreshMime(mimeType);
				}
			}
		}
	}

	/**
	 * Matches by substring: a path such as "/x/root/Music/a.mp3" matches a storage at "/x/root".
	 * If several roots occur in the path, the one reached first in HashMap order wins. Returns
	 * null when no root matches or the map was never created.
	 */
	public  StorageState queryStorageViaPath(String path)
	{
		if(StorageList != null)
		{
			for(String key : StorageList.keySet())
			{
				StorageState storage = StorageList.get(key);
				if(path.contains(storage.getStoragePath()))
					return storage;
			}
		}
		return null;
	}

	/**
	 * Existing map entries are kept, so a repeated call only adds new roots. Every root other than
	 * sdroot gets its type from the mount table, or none if no mount line matches it.
	 */
	public void init()
	{
		if(StorageList ==null )
			StorageList  = new HashMap<String,StorageState>();
		if(linuxMountList ==null )
			linuxMountList = new ArrayList<LinuxStorageState>();

		sdroot = Environment.getExternalStorageDirectory().getAbsolutePath(); //內建
		// The built-in directory is registered with the second constructor argument true, unlike
		// every other volume.
		if(StorageList.get(sdroot)==null)
			StorageList.put(sdroot,new StorageState(sdroot,true));

		StorageInfo.VolumeInfo[] volume = catchStorageInfo();
		for(int i =0;volume.length>i;i++)
		{
			if(detectSlaveStorage(volume[i]))
			{
				if(StorageList.get(volume[i].path)==null)
				{
					StorageList.put(volume[i].path, new StorageState(volume[i].path,false));
				}
			}
		}

		for(String key: StorageList.keySet())
		{
			if(!key.equals(sdroot))
			{
				// The mount table is reread for each non-built-in key, because the helper clears
				// and refills linuxMountList on every call.
				getUSBWithSDStateViaLinux();
				if(linuxMountList ==null)
					StorageList.get(key).setStorageType(StorageType.none);
				else if(linuxMountList.size()==0)
					StorageList.get(key).setStorageType(StorageType.none);
				if(!isLinuxMountStorage(StorageList.get(key))) //不存在的裝置將其狀態設為none
					StorageList.get(key).setStorageType(StorageType.none);
			}
		}
	}

	private StorageInfo.VolumeInfo[] catchStorageInfo()
	{
		StorageInfo storage = new StorageInfo();
        return storage.getVolumeInfo(mContext);
	}

	/**
	 * Returns true for any volume not flagged primary.
	 */
	private boolean detectSlaveStorage(StorageInfo.VolumeInfo volume)
	{
		if(!volume.isPrimary)
			return true;
		else
			return false;
	}

	/**
	 * A match needs the mount's last path segment to occur in the storage path at an index above
	 * 0. A key "usbkey" matches "/storage/usbkey", and the storage takes that mount's type as a
	 * side effect.
	 */
	private boolean isLinuxMountStorage(StorageState storage)
	{
		for(LinuxStorageState mount : linuxMountList)
		{
			if(storage.getStoragePath().lastIndexOf(mount.getLinuxKey())>0)
			{
				storage.setStorageType(mount.getStorageType());
				return true;
			}
		}
		return false;
	}

	/**
	 * Each mount line is split on spaces; field 1 is the mount point, and only the text after its
	 * last "/" is kept. For "/dev/block/vold/8:1 /mnt/x/usbkey vfat rw 0 0" the key is "usbkey",
	 * typed isOTGUSB; lines containing "dev/block/vold/179" are typed isSDCard. On an IOException
	 * the list keeps whatever lines were read before it.
	 */
	private void getUSBWithSDStateViaLinux() //會盡空linuxMountList
	{
		String line =null;
		linuxMountList.clear();
		try {
			Process process = Runtime.getRuntime().exec("cat proc/mounts");
			BufferedReader is = new BufferedReader(new InputStreamReader(process.getInputStream()));

			while((line = is.readLine())!=null)
			{
				if(line.lastIndexOf("dev/block/vold/8")>0)
				{
					linuxMountList.add(new LinuxStorageState(line.split(" ")[1].substring(line.split(" ")[1].lastIndexOf("/")+1), StorageType.isOTGUSB));
				}
				if(line.lastIndexOf("dev/block/vold/179")>0)
				{
					linuxMountList.add(new LinuxStorageState(line.split(" ")[1].substring(line.split(" ")[1].lastIndexOf("/")+1), StorageType.isSDCard));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pairs a mount-point name with the type taken from its device line.
	 */
	public class LinuxStorageState
	{
		private String key =null;
		private StorageType mType =StorageType.none;

		public LinuxStorageState(String KEY,StorageType tp)
		{
			key = KEY;
			mType = tp;
		}

		public String getLinuxKey(){ return key; }
		public StorageType getStorageType() {return mType; }
	}

	/**
	 * A storage already flagged as scanned is not queued again. executeWriteDB still runs, so any
	 * waiting storage can start.
	 */
	public void updateDBFromMountStorage(StorageState storage)
	{
		if(mdbCreateQueue ==null)
		{
			mdbCreateQueue = new LinkedList<StorageState>();
		}
		if(!storage.isScan())
		{
			storage.setScanState(true);
			mdbCreateQueue.add(storage);
		}
		executeWriteDB();
	}	

	ExecutorService executor;
	/**
	 * Does nothing while dbUpdating is set or the queue is empty. Each storage gets a new pool,
	 * but only one task is submitted, so the whole tree is walked on one thread. The Handler is
	 * created on the first call and bound to the calling thread's Looper, so that thread must have
	 * one.
	 */
	private void executeWriteDB()
	{
		StorageState storage = null;
		if(mdbCreateQueue.size()>0 && !dbUpdating)
		{
			storage = mdbCreateQueue.poll();
			executor = Executors.newFixedThreadPool(20);
			multipleThread(storage,storage.getStoragePath());
			dbUpdating = true;
			if(mHandler ==null)
			{
				mHandler = new Handler();
			}
			mHandler.postDelayed(new DetectThreadState(storage), DETECT_THREAD_PERIOD_MS);
		}
	}
	
	private class GetFilePathThread implements Runnable{
		
		private String pathString;
		private StorageState mStorage; 
		
		private GetFilePathThread(StorageState storage,String path){
			pathString = path;
			mStorage = storage;
		}
		@Override
		public void run() {
			recursionScanFolder(mStorage, pathString);
		}
	}

	/**
	 * Runs on the Handler thread every DETECT_THREAD_PERIOD_MS. While refresh is true, it compares
	 * pathArray's size with the previous tick: a change increments mTimeCount, and an unchanged
	 * size clears refresh. Sizes 0, 120, 120 give one change, then refresh false on the next tick.
	 * After that it shuts down the pool, which lets the running scan finish, and reposts until the
	 * pool has terminated.
	 */
	private class DetectThreadState implements Runnable{

		@Override
		public void run() {
			if(!refresh){
				executor.shutdown();
				Log.d(TAG, "Stop");
				if(executor.isTerminated()){
					mHandler.removeCallbacks(this);
					mTimeCount =0;
					// subList is a view backed by dbList, not a copy. With no rows, createDBFinish
					// is called directly so the queue still advances.
					if(dbList.size()>0)
						db.fastCreateMedia(dbList.subList(0, dbList.size()), StorageStore.this, mStorage);
					else
						createDBFinish(mStorage);
					Toast.makeText(mContext, mStorage.getStoragePath(), Toast.LENGTH_SHORT).show();
				}else{
					mHandler.postDelayed(this,DETECT_THREAD_PERIOD_MS);
				}
			}
			if(refresh)
			{
				Log.d(TAG, "Run");
				newPathC = pathArray.size();
				if( oldPathC != newPathC){
					oldPathC = newPathC;
					mTimeCount++;
				}
				else if(oldPathC == newPathC)
				{
					refresh = false;
				}
				if(mTimeCount>MAX_TIME_PERIOD)
				{
					mTimeCount =0;
					mStorage.refreshAllMime();
				}
				mHandler.postDelayed(this,DETECT_THREAD_PERIOD_MS);
			}
		}
		
		private int oldPathC;
		private int newPathC;
		private boolean refresh;
		private ArrayList<String> pathArray;
		private StorageState mStorage;
		/**
		 * Once more than 10 size changes have been counted, refreshAllMime runs and the count
		 * restarts, on the 11th change.
		 */
		private static final int MAX_TIME_PERIOD =10 ;
		private int mTimeCount =0;
		private int page=0;

		private DetectThreadState(StorageState storage)
		{
			mStorage =storage;
			pathArray = storage.getAllFile();
			refresh = storage.getRefreshState();
			mTimeCount =0;
		}
	}

	/**
	 * executor must already exist; dbList is reset before the scan task is submitted.
	 */
	private void multipleThread(StorageState storage ,String path)
	{
		if(dbList == null)
			dbList = new ArrayList<DataBasic>();
		dbList.clear();
		GetFilePathThread scanTask = new GetFilePathThread(storage,path);
		executor.execute(scanTask);
	}

	/**
	 * Depth-first walk: each file is recorded on the storage and offered to bulidBasicMediaData,
	 * and each subdirectory recurses with a trailing "/". Empty directories and directories whose
	 * listing returns null add nothing.
	 */
	private  void recursionScanFolder(StorageState storage,String path) 
	{  
		File dir = new File(path);
		File[] fs;
		if(dir.isDirectory())
		{
			fs = dir.listFiles();
			if(fs!=null)
			{
				if (fs.length == 0)
					return;

				for(int i =0;i<fs.length;i++)
				{
                    if(fs[i].isFile())
                    {
						storage.addFileToList(fs[i].toString());
						bulidBasicMediaData(fs[i].toString());
                    }
                    else if(fs[i].isDirectory())
                    {
                        recursionScanFolder(storage,fs[i].getAbsolutePath() + "/");
                    }
				}
			}
		}//End of if(dir.isDirectory())  
	}
	/**
	 * The title is the name up to the last dot, so "song.live.mp3" gives "song.live". A name with
	 * no dot makes substring throw, and any exception yields null with nothing added to dbList.
	 */
	public DataBasic bulidBasicMediaData(String path)
	{

		DataBasic media =null;
		try
		{
			File f = new File(path);
			String title = f.getName().substring(0, f.getName().lastIndexOf("."));
			String MediaDATA = f.getPath();
			long dateModified = f.lastModified();
			Uri mediaUri = Uri.fromFile(f);
			String mimeType = getMimeType(mediaUri.toString());
			media = new DataBasic(title, MediaDATA, mimeType, dateModified);
			// Only image, video, text and audio types reach dbList; every other file is only
			// recorded through addFileToList.
			if (ADATAMimeUtils.isImage(mimeType) || ADATAMimeUtils.isVideo(mimeType)||ADATAMimeUtils.isText(mimeType))
			{
				createMediaToDB(media);
			}
			else if(ADATAMimeUtils.isAudio(mimeType))
			{
				analyseAudioFFMData(media);
				createMediaToDB(media);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			media = null;
		}
		return media;
	}

	/**
	 * Ensures the data source exists before DetectThreadState calls fastCreateMedia on it.
	 */
	private void createMediaToDB(DataBasic media)
	{
		if(db ==null)
		{
			db = new DataBaseDataSource(mContext);
		}
		dbList.add(media);
	}

	public DataBaseDataSource getMediaDB()
	{
		if(db ==null)
		{
			db = new DataBaseDataSource(mContext);
		}
		return db;
	}

	public void testIconv()
	{
		Log.v("loadlibrary","start load iconv");
		System.loadLibrary("iconv");
		Log.v("loadlibrary","succse load iconv");
	}

	/**
	 * When a file has both tags, ID3v1 wins. Only ID3v1 text goes through charset detection, and
	 * the year is passed on raw.
	 */
	private void analyseAudioFFMData(DataBasic media)
	{
		Mp3File mp3file = analyseAudioMP3Data(media);

		String album = "Unknown";
		String artist = "Unknown";
		String title = "Unknown";
		String year = "Unknown";
		if(mp3file!=null)
		{
			if(mp3file.hasId3v1Tag())
			{
				ID3v1 id3v1Tag = analyseMP3ID3V1Data(media,mp3file);
				// These process for focus encode to utf-8
				album = focusEncodeDetect(id3v1Tag.getAlbum());
				artist = focusEncodeDetect(id3v1Tag.getArtist());
				title = focusEncodeDetect(id3v1Tag.getTitle());
				year = id3v1Tag.getYear();
			}
			else if(mp3file.hasId3v2Tag())
			{
				ID3v2 id3v2Tag = analyseMP3ID3V2Data(media,mp3file);
				album = id3v2Tag.getAlbum();
				artist = id3v2Tag.getArtist();
				title = id3v2Tag.getTitle();
				year = id3v2Tag.getDate();
			}
		}
		else
		{
			FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
			try
			{
				// The FFmpeg fallback is used only when Mp3File could not parse the file; any
				// value it cannot extract comes back null and is taken as Unknown.
				retriever.setDataSource("file:///" + media.getMediaDATA());
				album = getMusicDetailsFromFFmpeg(retriever, FFmpegMediaMetadataRetriever.METADATA_KEY_ALBUM);
				artist = getMusicDetailsFromFFmpeg(retriever, FFmpegMediaMetadataRetriever.METADATA_KEY_ARTIST);
				title = getMusicDetailsFromFFmpeg(retriever, FFmpegMediaMetadataRetriever.METADATA_KEY_TITLE);
				year = getMusicDetailsFromFFmpeg(retriever, FFmpegMediaMetadataRetriever.METADATA_KEY_DATE);
			
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			// Released after the try, so it also runs when setDataSource or extraction throws.
			retriever.release();
		}
		coverToLocalDataBase(media,album,artist,title,year);
	}
	
	private void coverToLocalDataBase(DataBasic media,String album,String artist,String title,String year)
	{
		// A tag without a field, or the fallback's missing value, counts as Unknown
		album = album == null ? "Unknown" : album;
		artist = artist == null ? "Unknown" : artist;
		title = title == null ? "Unknown" : title;
		media.setArtist(artist);
		media.setAlbum(album);
		// With no album, the parent folder name is used: "/sdcard/Music/Live/a.mp3" splits into
		// "", "sdcard", "Music", "Live", giving "Live".
		if(album.equals("Unknown"))
		{
			List<String> fileSlashList =new ArrayList<String>(); 
			analysisSlash(fileSlashList,media.getMediaDATA());
			if(fileSlashList.size()>0)
				media.setAlbum(fileSlashList.get(fileSlashList.size()-1));
		}
		// With no tag title, the file-name title from bulidBasicMediaData stays in place.
		if(!title.equals("Unknown"))
			media.setTitle(title);
	}

	/**
	 * Collects each piece before a "/"; the text after the last slash is dropped. "a/b/c" gives
	 * ["a", "b"], and a leading slash adds an empty first piece.
	 */
	private void analysisSlash(List<String> block,String s)
	{
		if(s.indexOf("/")>=0)
		{
			block.add(s.substring(0, s.indexOf("/")));
			analysisSlash(block, s.substring(s.indexOf("/")+1));
		}
	}

	private String focusEncodeDetect(String deString)
	{
		// the ID3v1 text holds the tag's bytes one per char (ISO-8859-1), so those bytes are read back
		EncodedText encodeData =  new EncodedText(deString.getBytes(Charset.forName("ISO-8859-1")));
		InputStream nis = new ByteArrayInputStream(encodeData.toBytes());
		Metadata metadata = new Metadata();   
		Charset charset = metadata.detectCharset(nis);
		// When no charset is detected, the bytes are read as Big5.
		if(charset==null)
		{
			try {
				return new String(encodeData.toBytes(),"Big5");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// The bytes are decoded with the charset detected from those same bytes.
		return new String(encodeData.toBytes(),charset);
	}

	/**
	 * Any of the three parse failures returns null, which sends the caller to the FFmpeg path.
	 */
	private Mp3File analyseAudioMP3Data(DataBasic media)
	{

		try {
			return new Mp3File(media.getMediaDATA());
		} catch (UnsupportedTagException e) {
			e.printStackTrace();
		} catch (InvalidDataException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private ID3v1 analyseMP3ID3V1Data(DataBasic media,Mp3File file)
	{
		return file.getId3v1Tag();
	}

	private ID3v2 analyseMP3ID3V2Data(DataBasic media,Mp3File file)
	{
		return file.getId3v2Tag();
	}

	/**
	 * Returns null for a missing key or a thrown exception; coverToLocalDataBase turns that null
	 * into Unknown.
	 */
	private String getMusicDetailsFromFFmpeg(FFmpegMediaMetadataRetriever ff,String key)
	{
		String re =null;
		try{
			re = ff.extractMetadata(key);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return re;
	}

	
	/**
	 * The extension is lowercased, so "A.JPG" and "a.jpg" map to the same type. A file with no
	 * extension, or an unknown one, gets null.
	 */
	public String getMimeType(String url)
    {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        return type;
    }

	public void scanFile(List<String> dir,final Context context)
	{
		// Passing null mime types lets the system media scanner infer each type. The completion
		// callback ignores its result.
		MediaScannerConnection.scanFile(context.getApplicationContext(), dir.toArray(new String[dir.size()]), null, new MediaScannerConnection.OnScanCompletedListener(){
			public void onScanCompleted(String path,Uri uri){
				return ;
			}
		});
	}

	/**
	 * Called back by fastCreateMedia, or directly when a scan found no rows. The flag is cleared
	 * before executeWriteDB, otherwise the next queued storage would never start.
	 */
	@Override
	public void createDBFinish(StorageState storage) {
		dbUpdating = false;
		if(storage!=null)
		   storage.refreshAllMime();
		executeWriteDB();
	}
	public FileObserver observer;
	
	
}
