package com.alderix.otg.dialog;

/**
 * Receives the rename dialog's typed name with the old extension re-appended.
 */
public interface OnRenameFuncClickListener {
	public void rename(String newName);
}
