package com.alderix.otg.dialog;

/**
 * Sort dialog callbacks; soryByDate is reached only from the general sort dialog.
 */
public interface OnSortFuncClickListener {
	public void soryByAToZ();
	public void soryByDate();
}
