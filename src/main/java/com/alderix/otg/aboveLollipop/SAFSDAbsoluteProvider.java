/*
 * Turns file-system paths on an SD-card storage into Storage Access Framework document URIs, then
 * renames, creates folders and deletes through DocumentsContract. The granted tree URI and the
 * document URI built from it are static, so every instance shares them. setExtSDSAFPath must run
 * before the document operations; until then commonSDPath is null and they return null or false. A
 * path is mapped by removing the storage-root prefix, encoding the remaining slashes as %2F and
 * appending the result to commonSDPath. revertToNonSAFExtSD maps such a URI back.
 */
package com.alderix.otg.aboveLollipop;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.alderix.otg.AirElite;
import com.alderix.otg.storage.StorageState;
import com.alderix.otg.storage.StorageStore;
import com.alderix.otg.storage.StorageType;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class SAFSDAbsoluteProvider  {
	
	private final static String TAG = "SAFSDAbsoluteProvider";
	
	/**
	 * Tree URI as granted, and the document URI of its root, shared across all instances.
	 */
	private static Uri SAFextSDPath = null;
	private static Uri commonSDPath = null;
	private static ContentResolver cr = AirElite.getInstance().getContentResolver();
	
	public SAFSDAbsoluteProvider() {
	}
	
	public Uri getExtSDSAFPath() {
		return SAFextSDPath;
	}
	
	public void setExtSDSAFPath(Uri path) {
		SAFextSDPath = path;
		getSAFDocument();
	}
	
	/**
	 * Refreshes the resolver and derives the root document URI from the tree's document id. A null
	 * tree leaves any earlier commonSDPath as it was.
	 */
	private void getSAFDocument() {
		cr = AirElite.getInstance().getContentResolver();
		
		if (SAFextSDPath != null) {
			commonSDPath = DocumentsContract.buildDocumentUriUsingTree(SAFextSDPath
				    , DocumentsContract.getTreeDocumentId(SAFextSDPath));
		}
	}
	
	public Uri getCommonSAF(){
		return commonSDPath;
	}

	
	public boolean isSAFStruct(String examinee) {
		return (commonSDPath != null) && examinee.contains(commonSDPath.toString());
	}
	
	/**
	 * For example, extSD "/storage/ABCD" and viewPath "/storage/ABCD/Music/a.mp3" give
	 * commonSDPath followed by "Music%2Fa.mp3". Paths outside an SD-card storage, or any path
	 * before a tree is set, come back unchanged.
	 */
	public String getSAFExtSDPath(String viewPath,String extSD) {
		
		StorageState storage = StorageStore.getInstance().getStorageList().get(extSD);
		
		if (storage != null) {
			if (isExtSDPath(extSD) && (commonSDPath != null) && storage.getStorageType() == StorageType.isSDCard) {
				if (viewPath.contains(extSD)) {
					String incompletePath = filterFromExtSDPath(viewPath,extSD);
					return commonSDPath + incompletePath.replace("/", "%2F");
				}
			}
		}
		return viewPath;
	}
	
	/**
	 * extSD is a key into StorageStore's storage list, not a file path. Unknown keys give false.
	 */
	public boolean isExtSDPath(String extSD){

		
		StorageState storage = StorageStore.getInstance().getStorageList().get(extSD);
		
		if(storage != null){

			if (storage.getStorageType() == StorageType.isSDCard) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The reverse of the mapping. For example, commonSDPath + "Music%2Fa.mp3" with "/storage/ABCD"
	 * gives "/storage/ABCD/Music/a.mp3".
	 */
	public String revertToNonSAFExtSD(String docPath,String extSD) {
		String file = null;
		if(commonSDPath != null && docPath != null)
			file = extSD + "/" + docPath.substring(commonSDPath.toString().length());
		return file == null ? null : file.replace("%2F", "/");
	}
	
	@SneakyThrows
	public String onRenameDocument(String viewFile,String newFile,String extSD) {
		if (commonSDPath == null) return null;
		if (viewFile.equals(newFile)) return null;
		String complatePath = commonSDPath + filterFromExtSDPath(viewFile, extSD).replace("/", "%2F");
		
		// The display name is the new path's last segment: new "a/b/d" gives "d".
		String newPath = newFile.substring(newFile.lastIndexOf("/") + 1);
		
		if(complatePath == null || newPath == null)return null;
		
		// renameDocument gives null when the provider refuses the rename.
		Uri result = DocumentsContract.renameDocument(cr, Uri.parse(complatePath), newPath);
		
		return result == null ? null : result.toString();
	}
	
	
	/**
	 * Creates a folder named newFolder inside the directory viewFile and returns its URI, or null.
	 */
	@SneakyThrows
	public String onCreateDocument(final String viewFile,final String newFolder,final String extSD){
		if (commonSDPath == null) return null;
		String complatePath = commonSDPath + filterFromExtSDPath(viewFile, extSD).replace("/", "%2F");
		
		if(complatePath == null)return null;
		Uri result = DocumentsContract.createDocument(cr, Uri.parse(complatePath), DocumentsContract.Document.MIME_TYPE_DIR, newFolder);

		return result == null ? null : result.toString();
	}
	
	@SneakyThrows
	public boolean onDeleteDocument(final String viewFile,final String extSD) {
		if (commonSDPath == null) return false;
		String complatePath = commonSDPath + filterFromExtSDPath(viewFile, extSD).replace("/", "%2F");
		
		if(complatePath == null)return false;
		return DocumentsContract.deleteDocument(cr, Uri.parse(complatePath));
	}
	
	/**
	 * Gives the path below extSD, assuming path starts with extSD and a separator. For example,
	 * "/storage/ABCD/Music" gives "Music", and the root itself gives "".
	 */
	private String filterFromExtSDPath(String path,String extSD){
		
		if (path != null && extSD != null && path.equals(extSD)) {
			return "";
		} else if (path != null && extSD != null) {
			return path.substring((extSD.length()+1));
		} else {
			return "";
		}
	}
	
	/**
	 * Builds a path from the old location to the new one relative to the storage root. With
	 * storage "/s", old "/s/a/b/c.txt" has two slashes, so new "/s/x/y.txt" gives "../../x/y.txt".
	 */
	private String recombineName(String oldPath,String newPath,String stroagePath){
		String oldName = oldPath.substring((stroagePath.length()+1));
		String newName = newPath.substring((stroagePath.length()+1));
		List<String> block = new ArrayList<String>();
		analysisSlash(block, oldName);
		String combine = "";
		for(int i = 0 ; block.size() > i ; i++){
			combine += "../";
		}
		return combine + newName;
	}
	
	
	/**
	 * Adds the segment before each slash and recurses on the rest. The last segment is not added,
	 * so the list size equals the number of slashes.
	 */
	private void analysisSlash(List<String> block,String oldName){
        if (oldName.indexOf("/") >= 0) {
        	block.add(oldName.substring(0,oldName.indexOf("/")));
        	analysisSlash(block,oldName.substring((oldName.indexOf("/")+1)));
        }
	}
}
