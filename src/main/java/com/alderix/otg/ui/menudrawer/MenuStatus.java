/*
 * Holds one drawer entry: its storage path, display name, number, type and whether it is selected;
 * only the selection can change after construction.
 */
package com.alderix.otg.ui.menudrawer;

public class MenuStatus {
	private String itemPath = null;
	private String itemName = null;
	private String mtype = null;
	private int itemNum = 0;
	private boolean clickStatus = false;

	public MenuStatus(String path, String name, int num, String type,
			boolean click) {
		itemPath = path;
		itemName = name;
		itemNum = num;
		mtype = type;
		clickStatus = click;
	}

	public String getItemPath() {
		return itemPath;
	}

	public String getItemName() {
		return itemName;
	}

	public String getMenuType() {
		return mtype;
	}

	public int getMenuNum() {
		return itemNum;
	}

	public boolean getMenuClickStatus() {
		return clickStatus;
	}

	/**
	 * MenuListAdapter reads this flag on each bind to pick selected or plain styling.
	 */
	public void setMenuStatus(boolean click) {
		clickStatus = click;
	}

}
