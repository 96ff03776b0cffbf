/*
 * Shows AlertDialogs for sorting, making a folder, deleting, renaming and reporting a lost
 * connection. Each method builds, creates and shows its dialog in one call. The user's choice goes
 * to the callback interface the caller passes in. Cancel buttons have no listener, so they only
 * dismiss the dialog. Text typed into the dialogs reaches the listeners without any trimming or
 * checks, so an empty name is passed on too.
 */
package com.alderix.otg.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.alderix.otg.R;

import java.io.File;

import org.json.JSONObject;

public class DialogFactory {

	public static void sortDialog(Context context,final OnSortFuncClickListener onItemClickListener) {
		String cancel = context.getResources().getString(R.string.cancel);
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.sort);
		alert.setItems(R.array.sort_function, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 of sort_function sorts A to Z; every other index sorts by date.
				switch(which){
				default:onItemClickListener.soryByDate();break;
				case 0:onItemClickListener.soryByAToZ();break;
				}

			}
		});
		alert.setNegativeButton(cancel, null);
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}
	public static void sortMusicDialog(Context context,final OnSortFuncClickListener onItemClickListener) {
		String cancel = context.getResources().getString(R.string.cancel);
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.sort);
		alert.setItems(R.array.sort_music_function, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only item 0 triggers a callback; any other item just closes the dialog.
				switch(which){
				default:break;
				case 0:onItemClickListener.soryByAToZ();break;
				}

			}
		});
		alert.setNegativeButton(cancel, null);
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}


	public static void mkdirDialog(Context context,final OnMkdirFuncClickListener onMkdirFuncClickListener) {

		String create = context.getResources().getString(R.string.create);
		String cancel = context.getResources().getString(R.string.cancel);
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_TEXT);

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.new_folder);
		alert.setView(input);
		alert.setPositiveButton(create, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Passed as typed, so an empty or duplicate folder name is left for the listener
				// to handle.
				String foldername = input.getText().toString();
				onMkdirFuncClickListener.createDirectory(foldername);

			}
		});

		alert.setNegativeButton(cancel, null);
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	} 

	public static void deleteDialog(Context context,final OnDeleteFuncClickListener onDeleteFuncClickListener){
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.suredelete);
		alert.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
				onDeleteFuncClickListener.deleteItems();
			}
		});
		alert.setNegativeButton(R.string.cancel,null);
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	public static void renameDialog(Context context,final OnRenameFuncClickListener onRenameFuncClickListener,JSONObject renameItem){
		// optString gives "" when the item has no "name", which then renames from an empty base.
		String fileName = renameItem.optString("name");
		final String oldName,extension;
		File file = new File(fileName);
		// isFile() checks the local file system at this path, so a name that is not a local file,
		// or one with no '.', is treated as having no extension.
		if(file.isFile() && fileName.lastIndexOf(".") >= 0){
			// For example, "a.jpg" that exists as a local file gives oldName "a" and extension
			// ".jpg". A name with several dots splits at the last one.
			oldName = fileName.substring(0,fileName.lastIndexOf("."));
			extension = fileName.substring(fileName.lastIndexOf("."));
		}else{
			oldName = fileName;
			extension = "";
		}
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setText(oldName);
		// The whole base name is selected, so typing replaces it while the extension stays aside.
		input.selectAll();
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.rename);
		alert.setView(input);
		alert.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The saved extension is re-appended, so this dialog cannot change or remove it.
				String newName = input.getText().toString()+extension;
				onRenameFuncClickListener.rename(newName);

			}
		});

		alert.setNegativeButton(R.string.cancel, null);
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}
	/**
	 * Shows fixed English text and has no callback; "Ok" only dismisses the dialog.
	 */
	public static void disconnectDialog(Context context){
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("Error");
		TextView txtView = new TextView(context);
		txtView.setText("The Air Elite was offine.Please go to setting of your phone and tap the AP Wi-Fi");
		alert.setView(txtView);
		alert.setPositiveButton("Ok", null);
		AlertDialog alertDialog = alert.create();
		alertDialog.show();

	}
}
