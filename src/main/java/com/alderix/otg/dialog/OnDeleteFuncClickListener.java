package com.alderix.otg.dialog;

/**
 * Callback run when the user confirms the delete dialog's positive button.
 */
public interface OnDeleteFuncClickListener {
	public void deleteItems();
}
