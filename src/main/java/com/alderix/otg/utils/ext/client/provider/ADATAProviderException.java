/*
 * Checked exception whose message becomes the text passed to the listener's onError.
 */
package com.alderix.otg.utils.ext.client.provider;

public class ADATAProviderException extends Exception {
	private static final long serialVersionUID = 1L;

	public ADATAProviderException(String message){
		super(message);
	}
	
}
