package com.alderix.otg;

/**
 * CMF Fragment Constant, Map Fragment Menu Drawer Functions call key
 * 
 */
public class AirEliteConstant {
	// tag key for fragment
	public static final String IS_LOCAL_PROVIDER = "IsLocalProvider";
	/**
	 * Fragment tag keys; getProvider compares its tag argument against IS_LOCAL_EXTERNAL_PROVIDER.
	 */
	public static final String IS_REMOTE_PROVIDER = "IsRemoteProvider";
	public static final String IS_LOCAL_SD_PROVIDER = "IsSdProvider";
	public static final String IS_LOCAL_EXTERNAL_PROVIDER = "IsExternalProvider";
	/**
	 * This value differs from IS_LOCAL_EXTERNAL_PROVIDER, so passing it to getProvider selects the
	 * SD provider.
	 */
	public static final String LOCAL_EXTERNAL_PROVIDER_TAG = "IsExternal";
	
	// tag for bundle
	public static final String PROVIDER_BUNDLE = "ProviderBundle";
	/**
	 * Bundle key for the provider type number used by getProvider (4, 5, 6 or other).
	 */
	public static final String PROVIDER_TYPE = "ProviderType";
	// tag for photo catalog
	public static final String PHOTO_TYPE = "Photo";
	public static final String ALBUM = "Album";
	// tag for bundle catalog
	public static final String MEDIA_TYPE = "MediaType";
	public static final String MUSIC_TYPE = "Album";
	public static final String VIDEO_TYPE = "Video";
	public static final String DOC_TYPE = "Doc";
	// tag for song list
	public static final String SONG_LIST_BUNDLE = "SongListBundle";

}
