/*
 * Singleton that builds left-side drawers for activities, caches them by layout and orientation,
 * fills one shared menu list from storage state and fixed entries, and turns item clicks into
 * activity launches. An activity calls createMenuDrawer with itself, its layout id and the display
 * rotation. A cached drawer is reused only if it belongs to that same context; otherwise the path
 * runs setInitMenuDrawer, then the portrait or landscape builder, then initDevelopmentMenu, then
 * setListMenuDrawer. mContext, assignMenuDrawer and mAdapter are overwritten on each call, while
 * mList persists across activities, so selection state carries over between screens.
 */
package com.alderix.otg.ui.menudrawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.alderix.otg.AirElite;
import com.alderix.otg.R;
import com.alderix.otg.manual.ManualActivity;
import com.alderix.otg.preference.SettingActivity;
import com.alderix.otg.storage.MemoryStatus;
import com.alderix.otg.storage.StorageState;
import com.alderix.otg.storage.StorageStore;
import com.alderix.otg.storage.StorageType;
import com.alderix.otg.ui.catalog.CatalogActivity;
import com.alderix.otg.ui.transmission.TransmissionActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

public class MenuDrawerInstance {
	
	private final static String TAG = "MenuDrawerInstance";
	
	/**
	 * Guards the lazy creation in getInstance so two threads cannot each build an instance.
	 */
	private static Object instanceLock = new Object();
	
	private static MenuDrawerInstance instance = null;
	
	private Context mContext;
	
	/**
	 * Keys are the layout id followed by "ROTATION_0" or "ROTATION_90", for example resId 7 in
	 * portrait gives "7ROTATION_0"; rotations 90 and 270 share the "ROTATION_90" key.
	 */
	private HashMap<String, MenuDrawer> mMenuDrawer;
	
	private MenuDrawer assignMenuDrawer;
	
	private MenuListAdapter mAdapter;
	
	private ListView mListView;
	
	private List<MenuStatus> mList;
	
	/*********************************************
	 *           MenuDrawer Item Click
	 ********************************************/
	OnItemClickListener mListViewItem = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			Intent intent = null;
			
			// The item comes from the adapter's list, which is the shared mList passed in
			// setListMenuDrawer. All other items are cleared first, so exactly one is marked
			// selected.
			MenuStatus menu = mAdapter.getMenuList().get(position);
			
			for (MenuStatus data : mAdapter.getMenuList()) {
				if (menu != data){
					data.setMenuStatus(false);
				}
			}
			
			if(menu != null){
				menu.setMenuStatus(true);
				mAdapter.notifyDataSetChanged();
			}
			
			// Items are matched by display name against string resources, so the order of these
			// checks decides which activity a name maps to.
			if (menu.getItemName().equals(mContext.getResources().getString(R.string.remote))) {
				intent = new Intent (mContext, CatalogActivity.class);
				intent.putExtra("IsRemoteProvider", true);
			}
			else if (menu.getItemName().equals(mContext.getResources().getString(R.string.local))) {
				// The item's path is used as the key into the storage list; for the local entry
				// that path is the external storage directory added in initDevelopmentMenu.
				StorageState storage = StorageStore.getInstance().getStorageList().get(menu.getItemPath());
				
				intent = new Intent (mContext, CatalogActivity.class);
				intent.putExtra("IsRemoteProvider", false);
				intent.putExtra("IsLocalProvider", "IsSdProvider");
				intent.putExtra("IsExternal", storage.getStoragePath());
			} 
			else if (menu.getItemName().equals(mContext.getResources().getString(R.string.transmission))) {
				
				intent = new Intent (mContext, TransmissionActivity.class);
				
			}
			else if (menu.getItemName().equals(mContext.getResources().getString(R.string.setting))) {
				
				intent = new Intent (mContext, SettingActivity.class);
				
			}
			else if (menu.getItemName().equals(mContext.getResources().getString(R.string.manual))) {
				
				intent = new Intent (mContext, ManualActivity.class);
				
			}
			/* external storage item */
			else {
				// Uses the same filter that created external items in initDevelopmentMenu: a type
				// other than none, scanned, and not the SD root. If no storage path matches,
				// intent stays null and only the drawer toggles.
				for(String key : StorageStore.getInstance().getStorageList().keySet()){
					StorageState storage = StorageStore.getInstance().getStorageList().get(key);
					if( storage.getStorageType() != StorageType.none && storage.isScan() && !storage.isSDRoot()) {
						if (menu.getItemPath().equals(storage.getStoragePath())){
							intent = new Intent (mContext, CatalogActivity.class);
							intent.putExtra("IsRemoteProvider", false);
							intent.putExtra("IsLocalProvider", "IsExternalProvider");
							intent.putExtra("IsExternal", storage.getStoragePath());
						}
					}
				}
			}
			
			if(null != intent){
				
				AirElite.currentPath = null;
				// CLEAR_TOP removes activities stacked above an existing instance of the target.
				// NO_ANIMATION together with overridePendingTransition(0, 0) suppresses the switch
				// animation. mContext must be an Activity for the cast below.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
				((Activity) mContext).overridePendingTransition(0, 0);
				
			}
			
			// Runs whether or not an activity was started, so a click always opens or closes the
			// current drawer.
			assignMenuDrawer.toggleMenu();		
		}

	};
	
	/****************************************************
	 *                     MenuDrawer 
	 ***************************************************/
	
	private MenuDrawerInstance() {
		
	}
	
	public static MenuDrawerInstance getInstance(){
		
		synchronized (instanceLock) {
			if (instance == null){
				instance = new MenuDrawerInstance();
			}
		}
		
		// The null check runs under the lock, but the read here is outside it.
		return instance;
	}
	
	/**
	 * Always builds a new drawer and never checks the cache. Rotation 90 or 270 gives a STATIC
	 * landscape drawer; 0 or 180 gives an OVERLAY drawer. The context must be an Activity.
	 */
	public void setInitMenuDrawer(Context context, int resId, int rotate) {
		
		mContext = context;
		
		if(mMenuDrawer == null){
			mMenuDrawer = new HashMap<String, MenuDrawer>();
		}
				
		if (rotate == Surface.ROTATION_90 || rotate == Surface.ROTATION_270) {

			initLandscapeMenuDrawer((Activity) context, resId);

        }else{

        	initMenuDrawer((Activity) context, resId);
        	
        }
		
	}
	
	/**
	 * Reuses the cached drawer for this layout and orientation when it is this activity's own,
	 * otherwise builds one for it. On reuse, mContext changes but the list and adapter are not
	 * rebuilt.
	 */
	public void createMenuDrawer(Context context, int resId, int rotate) {
		
		mContext = context;
		
		if(mMenuDrawer == null){
			mMenuDrawer = new HashMap<String, MenuDrawer>();
		}
		
		if (rotate == Surface.ROTATION_90 || rotate == Surface.ROTATION_270) {
			
			// Identity comparison: a drawer cached for an earlier instance of the activity, such
			// as one recreated after rotation, is rebuilt rather than reused.
			if(mMenuDrawer.get(resId + "ROTATION_90") == null
					|| mMenuDrawer.get(resId + "ROTATION_90").getContext() != context){
				
				setInitMenuDrawer(context, resId, rotate);
				
			} else {
				
				assignMenuDrawer = mMenuDrawer.get(resId + "ROTATION_90");
			}

        }else{
        	
			if(mMenuDrawer.get(resId + "ROTATION_0") == null
					|| mMenuDrawer.get(resId + "ROTATION_0").getContext() != context){
				
				setInitMenuDrawer(context, resId, rotate);
				
			} else {
				
				assignMenuDrawer = mMenuDrawer.get(resId + "ROTATION_0");
			}
        }
		
	}
	
	public List<MenuStatus> getMenuList() {
		if (mList == null)
			mList = new ArrayList<MenuStatus>();
		return mList;
	}

	/**
	 * Returns the first item whose click status is set, or null when the list is empty or nothing
	 * is selected.
	 */
	public MenuStatus getSelectedMenuDrawer() {
		
		if (mList == null)
			mList = new ArrayList<MenuStatus>();
		
		for (MenuStatus data : getMenuList()) {
			if (data.getMenuClickStatus()) {
				return data;
			}
		}
		
		return null;
	}
	
	public MenuDrawer getCurrentMenuDrawer() {
		return assignMenuDrawer;
	}
	
	public HashMap<String, MenuDrawer> getMenuDrawer(String Str) {
		return mMenuDrawer;
	}
	
	public Context getMenuContext() {
		return mContext;
	}
	
	/********************************************* 
	 *           MenuDrawer Setting
	 ********************************************/        

	
	protected void initMenuDrawer(Activity activity, int resId) {
		
		Log.d(TAG, "initMenuDrawer");
		
		// After this removal the next check always passes, so a fresh drawer is attached to the
		// activity on every call.
		if(mMenuDrawer.get(resId + "ROTATION_0") != null){
			mMenuDrawer.remove(resId + "ROTATION_0");
		}
		
		if (mMenuDrawer.get(resId + "ROTATION_0") == null) {
			// OVERLAY draws the menu over the content, with the activity's layout resId placed in
			// the drawer's content area. Only the portrait drawer gets the activity as its tag.
			assignMenuDrawer = MenuDrawer.attach(activity, MenuDrawer.Type.OVERLAY, Position.LEFT, 0);
			assignMenuDrawer.setContentView(resId);
			assignMenuDrawer.setMenuView(R.layout.menudrawer_navigator_linearlayout);
			assignMenuDrawer.setDrawerIndicatorEnabled(true);
			assignMenuDrawer.setTag(activity);
			assignMenuDrawer.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {
				@Override
				public void onDrawerSlide(float openRatio, int offsetPixels) {
					
				}

				@Override
				public void onDrawerStateChange(int oldState, int newState) {
				
				}
			});
			
			assignMenuDrawer.setOffsetMenuEnabled(false);

			// The drawer must be stored before setListMenuDrawer, which looks it up by this key.
			mMenuDrawer.put(resId + "ROTATION_0", assignMenuDrawer);
		}
		
		initDevelopmentMenu();
		
		setListMenuDrawer(activity, resId + "ROTATION_0");
	}
	
	protected void initLandscapeMenuDrawer(Activity activity, int resId) {
		
		Log.d(TAG, "initLandscapeMenuDrawer");

		if(mMenuDrawer.get(resId + "ROTATION_90") != null){
			mMenuDrawer.remove(resId + "ROTATION_90");
		}
		
		if (mMenuDrawer.get(resId + "ROTATION_90") == null) {
			// The landscape drawer uses STATIC, so the menu sits beside the content instead of
			// sliding over it.
			assignMenuDrawer = MenuDrawer.attach(activity, MenuDrawer.Type.STATIC, Position.LEFT, 0);
			assignMenuDrawer.setContentView(resId);
			assignMenuDrawer.setMenuView(R.layout.menudrawer_navigator_linearlayout);
			assignMenuDrawer.setDrawerIndicatorEnabled(true);
			assignMenuDrawer.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {
				@Override
				public void onDrawerSlide(float openRatio, int offsetPixels) {
					
				}

				@Override
				public void onDrawerStateChange(int oldState, int newState) {

				}
			});
			
			assignMenuDrawer.setOffsetMenuEnabled(false);

			mMenuDrawer.put(resId + "ROTATION_90", assignMenuDrawer);
		}
		
		initDevelopmentMenu();
		
		setListMenuDrawer(activity, resId + "ROTATION_90");
	}
	
	/*******************************************
	 *         Initial Default MenuDrawer Item
	 ******************************************/
	public void initDevelopmentMenu() {
		
		Log.d(TAG,"initDevelopmentMenu");
		
		/* Initial menu */
		if(mList == null)
			mList = getInstance().getMenuList();
		
		if(mList == null){
			mList = new ArrayList<MenuStatus>();
		}
		
		// For each scanned storage that is not the SD root, adds an item with number 5, named by
		// its last path segment. The space figures are written for every scanned storage,
		// including the SD root. A storage that fails the filter has any item whose path equals
		// its key removed.
		for (String key : StorageStore.getInstance().getStorageList().keySet()) {
			
			StorageState storage = StorageStore.getInstance().getStorageList().get(key);

			/* scanned storage gets a menu item (unless it is the SD root) and its space refreshed */
			if (storage.getStorageType() != StorageType.none && storage.isScan()) { 
				if (!storage.isSDRoot()){
					
						String name = getPathName(storage.getStoragePath());
						updateMenuListView(storage.getStoragePath(), name, 5, "IsExternalProvider", false);
					  
					}
					
					long totalExternalMemorySize = MemoryStatus.getTotalExternalMemorySize(storage);
					long availableExternalMemorySize = MemoryStatus.getAvailableExternalMemorySize(storage);
					
					storage.writeToSpace(totalExternalMemorySize, availableExternalMemorySize);
			}
			else{
				if(findMenuItem(key) >= 0)
					mList.remove(findMenuItem(key));
			}
		}
		
		String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		Resources res = mContext.getResources();
		// Fixed entries are added only if their path is absent, so Local starts selected only the
		// first time; later calls keep the existing selection. Transmission and Setting use their
		// display name as their path.
		updateMenuListView(SDPath, res.getString(R.string.local), 4, "IsSdProvider", true);
		
		updateMenuListView(res.getString(R.string.transmission), 3, null, false);
		updateMenuListView(res.getString(R.string.setting), 2, null, false);
		
		// After sorting, external items (5) come first, then Local (4), Transmission (3) and
		// Setting (2).
		sortMenuItem();
		
	}
	
	private String getPathName (String mPath){
		
		// Example: "/storage/usb0" gives "usb0"; a path with no slash is returned whole, since -1
		// + 1 is 0, and a trailing slash gives an empty name.
		int mIndex = mPath.lastIndexOf("/");
		
		return mPath.substring(mIndex + 1);
		
	}
	
	/**
	 * Uses the name as both path and display name; an existing item with that path is left
	 * unchanged, which keeps its click status.
	 */
	private void updateMenuListView(String menuPath, int menuNumber, String menuType, boolean menuClickStatus){

		if(findMenuItem(menuPath) == -1){
			mList.add(new MenuStatus(menuPath, menuPath, menuNumber, menuType, menuClickStatus));
		}		
	}
	
	private void updateMenuListView(String menuPath, String menuName, int menuNumber, String menuType, boolean menuClickStatus){
		
		if(findMenuItem(menuPath) == -1){
			mList.add(new MenuStatus(menuPath, menuName, menuNumber, menuType, menuClickStatus));
		}	
		
	}
	
	/**
	 * Linear scan that returns the index of the first item whose path equals the argument, or -1.
	 */
	private int findMenuItem(String mCompareItem){
		
		int mItem = -1;
		for (int i =0;mList.size() > i;i++){
			
			if (mList.get(i).getItemPath().equals(mCompareItem)){
				mItem = i;
				break;
			}
		}	
		
		return mItem;
	}
	
	private void sortMenuItem(){
		/* sorting more --> less */
		Collections.sort(mList, new Comparator<MenuStatus>(){
			@Override
			public int compare(MenuStatus obj1, MenuStatus obj2) {
				// Sorts in descending order by menu number; the numbers used here are small, so
				// the subtraction cannot overflow. Collections.sort is stable, so items with equal
				// numbers keep the order in which they were inserted.
				return obj2.getMenuNum() - obj1.getMenuNum();
			}
		});
	}
	
	private void setListMenuDrawer(Activity activity, String menuKey) {
		
		// Each build wraps the same shared mList in a new adapter and binds it to the menulist
		// view inside this drawer's menu layout.
		mAdapter = new MenuListAdapter(activity, mList);
		
		mListView = (ListView) mMenuDrawer.get(menuKey).getMenuView().findViewById(R.id.menulist);

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mListViewItem);
	}
	
	/**
	 * Needs a drawer to have been built first so that mAdapter is set; it refreshes the views
	 * after mList has been changed from outside.
	 */
	public void adapterNotifyDataSetChanged(){		
		mAdapter.notifyDataSetChanged();		
	}
	
}
