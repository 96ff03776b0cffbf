/*
 * Feeds a navigation drawer list from a list of MenuStatus entries, one row per entry, and reuses
 * inflated rows through a holder stored in each view's tag. getView inflates or recovers a row,
 * then updateMenuDrawer resets the label and capacity row and passes on to updateClickMenuDrawer.
 * That method picks the background, icon, colours and capacity texts from whether the entry is
 * selected and which item it is. Items are told apart by comparing their name with the local,
 * transmission, setting and manual string resources. Any other name is treated as a storage entry,
 * looked up by its path in the StorageStore singleton, and capacity texts are filled only when
 * that storage exists, has a type other than none and has been scanned.
 */
package com.alderix.otg.ui.menudrawer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.alderix.otg.R;
import com.alderix.otg.storage.MemoryStatus;
import com.alderix.otg.storage.StorageState;
import com.alderix.otg.storage.StorageStore;
import com.alderix.otg.storage.StorageType;

import java.util.ArrayList;
import java.util.List;

public class MenuListAdapter extends BaseAdapter {

	/**
	 * The constructor stores the caller's list reference itself, so entries the caller adds or
	 * removes show up in the next getCount and getView calls.
	 */
	private List<MenuStatus> menuItems = new ArrayList<MenuStatus>();
	boolean mIsLocal = false;
	Context mContext;

	private LayoutInflater mInflater;

	public MenuListAdapter(Context context, List<MenuStatus> mList) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.menuItems = mList;
	}

	/**
	 * Replaces a null list with an empty one before returning it, so callers can always add to the
	 * result; getCount and getView read this same field, so entries added here become rows.
	 */
	public List<MenuStatus> getMenuList() {
		if (menuItems == null)
			menuItems = new ArrayList<MenuStatus>();
		return menuItems;
	}

	/**
	 * Needs a non-null list; only getMenuList replaces a null one.
	 */
	@Override
	public int getCount() {
		// Return the number of menu item
		return menuItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Return item of the list at the position
		return menuItems.get(position);
	}

	/**
	 * The position doubles as the id, so an entry's id changes when entries before it are inserted
	 * or removed.
	 */
	@Override
	public long getItemId(int position) {
		// Return id from the item at position
		return position;
	}

	/**
	 * A recycled view already carries its FieldReferences as its tag, so the findViewById lookups
	 * run once per inflated row; every row, new or reused, is then rebound in full by
	 * updateMenuDrawer.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// Declare and inicialize ViewHolder
		FieldReferences fieldReferences;
		if (view == null) {
			fieldReferences = new FieldReferences();

			// Only inflate the view if convertView is null
			view = mInflater.inflate(R.layout.menudrawer_navigator_item, null);

			// Get the child views from the layout
			fieldReferences.menuItem = (LinearLayout) view
					.findViewById(R.id.menu_item);
			fieldReferences.menuImage = (ImageView) view
					.findViewById(R.id.menu_item_image);
			fieldReferences.menuName = (TextView) view
					.findViewById(R.id.menu_item_text);
			fieldReferences.menuStorage = (TableRow) view
					.findViewById(R.id.menu_storage_capacity);
			fieldReferences.menuFreeSpace = (TextView) view
					.findViewById(R.id.menu_item_free_space);
			fieldReferences.menuTotalSpace = (TextView) view
					.findViewById(R.id.menu_item_total_space);

			// Stored so the else branch below can recover the holder when the list hands this view
			// back for reuse.
			view.setTag(fieldReferences);

		} else {

			fieldReferences = (FieldReferences) view.getTag();
		}

		// Bind the data efficiently with the holder
		updateMenuDrawer(fieldReferences, position);

		return view;
	}

	/**
	 * Holds the child views of one inflated row so rebinding skips findViewById; menuItem is the
	 * container whose background marks selection, and menuStorage is the row holding the free and
	 * total space texts.
	 */
	private class FieldReferences {
		LinearLayout menuItem;
		ImageView menuImage;
		TextView menuName;
		TextView menuFreeSpace;
		TextView menuTotalSpace;
		TableRow menuStorage;
	}

	/**
	 * Binds the entry at pos: label text first, then an undo of what reShapeTextView and
	 * hideStorageState may have done to a reused row, then the selection-dependent styling.
	 */
	private void updateMenuDrawer(FieldReferences fieldReferences, int pos) {
		MenuStatus menuInfo = menuItems.get(pos);

		fieldReferences.menuName.setText(menuInfo.getItemName());
		// A recycled row may have been reshaped for transmission, setting or manual; the capacity
		// row and the label's own layout come back here, and those items hide them again.
		fieldReferences.menuStorage.setVisibility(View.VISIBLE);
		fieldReferences.menuName.setGravity(android.view.Gravity.START | android.view.Gravity.TOP);
		fieldReferences.menuName.setPadding(0, 0, 0, 0);
		fieldReferences.menuName.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The click status is read from the entry, so a selection change appears once
		// setMenuStatus has been called on it and the row is bound again.
		updateClickMenuDrawer(fieldReferences, pos, menuInfo.getMenuClickStatus());
	}

	/**
	 * Selected entries get white label text and a per-item highlighted background; unselected ones
	 * share one plain background and get a per-item label colour. Example: an unselected entry
	 * named with the setting string gets the menudrawer_setting colour, the nav_drawer_set icon
	 * and a hidden capacity row.
	 */
	private void updateClickMenuDrawer(FieldReferences fieldReferences, int pos,
			boolean mClickStatus) {

		MenuStatus menuInfo = menuItems.get(pos);

		if (mClickStatus) {

			fieldReferences.menuName.setTextColor(Color.WHITE);

			// Items are matched by display text against string resources, so renaming an item or
			// changing one of these resources changes which branch it takes.
			if (menuInfo.getItemName().equals(
					mContext.getResources().getString(R.string.local))) {
				fieldReferences.menuItem.setBackground(mContext.getResources()
						.getDrawable(R.drawable.nav_drawer_bg_p2));
				fieldReferences.menuImage
						.setImageResource(R.drawable.nav_drawer_mobile_p);
				// The storage entry is looked up by the item's path; a null result, a type of none
				// or an unscanned storage skips the block, and the capacity texts and colours are
				// then left as they were.
				StorageState mStorage = StorageStore
						.getInstance().getStorageList()
						.get(menuInfo.getItemPath());

				if (mStorage != null
						&& mStorage.getStorageType() != StorageType.none
						&& mStorage.isScan()) {
					// Local Drive Size ToTal: Ex 50GB
					fieldReferences.menuTotalSpace.setText(MemoryStatus
							.formatFormMemorySize(mStorage.readStorageSpace()[0]));
					// Index 0 of the space array fills the total field above and index 1 the free
					// field here; readStorageSpace is called once for each.
					fieldReferences.menuFreeSpace.setText(MemoryStatus
							.formatFormMemorySize(mStorage.readStorageSpace()[1]));
					// Total space always uses the storage-space colour, while free space follows
					// the label: white when selected, the item's own colour when not.
					fieldReferences.menuTotalSpace.setTextColor(mContext
							.getResources()
							.getColor(R.color.menudrawer_storage_space));
					fieldReferences.menuFreeSpace.setTextColor(Color.WHITE);
				}

			} else if (menuInfo.getItemName().equals(
					mContext.getResources().getString(R.string.transmission))) {
				fieldReferences.menuItem.setBackground(mContext.getResources()
						.getDrawable(R.drawable.nav_drawer_bg_p3));
				fieldReferences.menuImage
						.setImageResource(R.drawable.nav_drawer_trans_p);
				// Transmission, setting and manual rows show no capacity and get a centred,
				// weighted label instead of the full-width one.
				hideStorageState(fieldReferences);
				reShapeTextView(fieldReferences);

			} else if (menuInfo.getItemName().equals(
					mContext.getResources().getString(R.string.setting))) {
				fieldReferences.menuItem.setBackground(mContext.getResources()
						.getDrawable(R.drawable.nav_drawer_bg_p4));
				fieldReferences.menuImage
						.setImageResource(R.drawable.nav_drawer_set_p);
				hideStorageState(fieldReferences);
				reShapeTextView(fieldReferences);

			} else if (menuInfo.getItemName().equals(
					mContext.getResources().getString(R.string.manual))) {
				fieldReferences.menuItem.setBackground(mContext.getResources()
						.getDrawable(R.drawable.nav_drawer_bg_p5));
				fieldReferences.menuImage
						.setImageResource(R.drawable.nav_drawer_manual_p);
				hideStorageState(fieldReferences);
				reShapeTextView(fieldReferences);
			} else {
				// Any other name is a storage entry; its background, icon and capacity are set
				// only when the storage is found, has a type other than none and has been scanned.
				StorageState mStorage = StorageStore
						.getInstance().getStorageList()
						.get(menuInfo.getItemPath());

				if (mStorage != null
						&& mStorage.getStorageType() != StorageType.none
						&& mStorage.isScan()) {
					fieldReferences.menuItem.setBackground(mContext.getResources()
							.getDrawable(R.drawable.nav_drawer_bg_p));

					// Any type other than isSDCard gets the OTG icon.
					if (mStorage.getStorageType() == StorageType.isSDCard) {
						fieldReferences.menuImage
								.setImageResource(R.drawable.nav_drawer_sd_p);
					} else {
						// must be an otg storage
						fieldReferences.menuImage
								.setImageResource(R.drawable.nav_drawer_otg_p);
					}

					// USB-OTG Drive Size ToTal: Ex 50GB
					fieldReferences.menuTotalSpace.setText(MemoryStatus
							.formatFormMemorySize(mStorage.readStorageSpace()[0]));
					fieldReferences.menuFreeSpace.setText(MemoryStatus
							.formatFormMemorySize(mStorage.readStorageSpace()[1]));
					fieldReferences.menuTotalSpace.setTextColor(mContext
							.getResources()
							.getColor(R.color.menudrawer_storage_space));
					fieldReferences.menuFreeSpace.setTextColor(Color.WHITE);
				}

			}

		} else {

			// One shared background for every unselected row; only the label colour, icon and
			// free-space colour differ per item.
			fieldReferences.menuItem.setBackground(mContext.getResources()
					.getDrawable(R.drawable.nav_drawer_bg_n));
			if (menuInfo.getItemName().equals(
					mContext.getResources().getString(R.string.local))) {

				fieldReferences.menuName
						.setTextColor(mContext.getResources().getColor(
								R.color.menudrawer_mobile));
				fieldReferences.menuImage
						.setImageResource(R.drawable.nav_drawer_mobile);

				StorageState mStorage = StorageStore
						.getInstance().getStorageList()
						.get(menuInfo.getItemPath());

				if (mStorage != null
						&& mStorage.getStorageType() != StorageType.none
						&& mStorage.isScan()) {
					fieldReferences.menuTotalSpace.setText(MemoryStatus
							.formatFormMemorySize(mStorage.readStorageSpace()[0]));
					fieldReferences.menuFreeSpace.setText(MemoryStatus
							.formatFormMemorySize(mStorage.readStorageSpace()[1]));
					fieldReferences.menuTotalSpace.setTextColor(mContext
							.getResources()
							.getColor(R.color.menudrawer_storage_space));
					fieldReferences.menuFreeSpace.setTextColor(mContext
							.getResources().getColor(R.color.menudrawer_mobile));
				}

			} else if (menuInfo.getItemName().equals(
					mContext.getResources().getString(R.string.transmission))) {

				fieldReferences.menuName.setTextColor(mContext.getResources()
						.getColor(R.color.menudrawer_transmission));
				fieldReferences.menuImage
						.setImageResource(R.drawable.nav_drawer_trans);
				hideStorageState(fieldReferences);
				reShapeTextView(fieldReferences);

			} else if (menuInfo.getItemName().equals(
					mContext.getResources().getString(R.string.setting))) {

				fieldReferences.menuName.setTextColor(mContext.getResources()
						.getColor(R.color.menudrawer_setting));
				fieldReferences.menuImage
						.setImageResource(R.drawable.nav_drawer_set);
				hideStorageState(fieldReferences);
				reShapeTextView(fieldReferences);

			} else if (menuInfo.getItemName().equals(
					mContext.getResources().getString(R.string.manual))) {
				fieldReferences.menuName.setTextColor(mContext.getResources()
						.getColor(R.color.menudrawer_manual));
				fieldReferences.menuImage
						.setImageResource(R.drawable.nav_drawer_manual);
				hideStorageState(fieldReferences);
				reShapeTextView(fieldReferences);
			} else {
				StorageState mStorage = StorageStore
						.getInstance().getStorageList()
						.get(menuInfo.getItemPath());

				if (mStorage != null
						&& mStorage.getStorageType() != StorageType.none
						&& mStorage.isScan()) {
					// Unlike the selected branch, which sets white text for every item, the label
					// colour of a storage row is set here only when the storage is found and
					// scanned.
					fieldReferences.menuName.setTextColor(mContext
							.getResources().getColor(R.color.menudrawer_usbotg));
					if (mStorage.getStorageType() == StorageType.isSDCard) {
						fieldReferences.menuImage
								.setImageResource(R.drawable.nav_drawer_sd);
					} else {
						// must be an otg storage
						fieldReferences.menuImage
								.setImageResource(R.drawable.nav_drawer_otg);
					}

					fieldReferences.menuTotalSpace.setText(MemoryStatus
							.formatFormMemorySize(mStorage.readStorageSpace()[0]));
					fieldReferences.menuFreeSpace.setText(MemoryStatus
							.formatFormMemorySize(mStorage.readStorageSpace()[1]));
					fieldReferences.menuTotalSpace.setTextColor(mContext
							.getResources()
							.getColor(R.color.menudrawer_storage_space));
					fieldReferences.menuFreeSpace.setTextColor(mContext
							.getResources()
							.getColor(R.color.menudrawer_usbotg));
				}

			}
		}

	}

	/*
	 * Hide Storage State, for transmission setting manual
	 */
	private void hideStorageState(FieldReferences fieldReferences) {
		// GONE rather than INVISIBLE, so the capacity row takes no space and the reshaped label
		// can fill the row.
		fieldReferences.menuStorage.setVisibility(View.GONE);
	}

	/**
	 * Makes the label centred and stretched to the row's height, with weight 1.0 so it takes the
	 * leftover width; the padding values are pixels. updateMenuDrawer undoes each change before
	 * the next binding.
	 */
	private void reShapeTextView(FieldReferences fieldReferences) {
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		fieldReferences.menuName.setGravity(android.view.Gravity.CENTER);
		fieldReferences.menuName.setPadding(10, 0, 10, 0);
		fieldReferences.menuName.setLayoutParams(mParams);
	}
}
