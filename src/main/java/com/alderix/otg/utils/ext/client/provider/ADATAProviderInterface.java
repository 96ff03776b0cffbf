/*
 * Contract every provider backend fulfils. Apart from rootDirectory, getInfo and the setters,
 * operations return nothing directly, because ADATAProvider reports their results later through
 * the listener given to setListener.
 */
package com.alderix.otg.utils.ext.client.provider;

import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public interface ADATAProviderInterface {
	
	public void connect();
	
	public void disconnect();
	
	public void printWorkingDirectory();
	
	public void changeDirectory(String directory);
	
	public void parentDirectory();
	
	public boolean rootDirectory();
	
	public void list(boolean refresh);
	
	public void move(List<JSONObject> list);
	
	public void delete(List<JSONObject> list);
	
	public void createDirectory(final String directoryName);
	
	public void sort(final Comparator<JSONObject> comp);
	
	public void search(final String search);

	public JSONObject getInfo();

	public void setInfo(JSONObject info);

	public void setListener(ADATAProviderListener listener);

}
