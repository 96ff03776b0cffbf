/*
 * Callbacks posted by ADATAProvider after each background operation; for paged results, end is
 * true on the final page.
 */
package com.alderix.otg.utils.ext.client.provider;

import org.json.JSONObject;

public interface ADATAProviderListener {

	void onList(JSONObject info,boolean end);

	void onError(String error);

	void onChangeDirectory(String currentWorkingDirectory);

	void onDisconnected();

	void onConnected();
	
	void onMoved();
	
	void onDeleted();
	
	void onDirectoryCreated();
	
	void onSorted(JSONObject info,boolean end);
	
	void onSearchResult(JSONObject info,boolean end);
	
}
