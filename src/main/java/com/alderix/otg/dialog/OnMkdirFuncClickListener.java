package com.alderix.otg.dialog;

/**
 * Receives the folder name typed in the new-folder dialog, unchecked.
 */
public interface OnMkdirFuncClickListener {
	public void createDirectory(String foldername);
}
