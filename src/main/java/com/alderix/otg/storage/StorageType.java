/*
 * Storage kinds with fixed integer keys; fromKey turns a stored key back into its constant, or
 * null when no constant matches.
 */
package com.alderix.otg.storage;

public enum StorageType
{
	none(0),
	isSDRoot(1),
	isSDCard(2),
	isOTGUSB(3);

	private final int key;
	
	private StorageType(int key) {
		this.key = key;
	}

	public int getKey() {
		return key;
	}

	public static StorageType fromKey(int key) {
		for (StorageType keyType : StorageType.values()) {
			if (keyType.getKey() == key) {
				return keyType;
			}
		}
		return null;
	}
}
