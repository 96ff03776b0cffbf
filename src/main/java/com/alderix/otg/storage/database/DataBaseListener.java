/*
 * Callback that fastCreateMedia invokes once, after its batch insert has committed and the
 * database is closed.
 */
package com.alderix.otg.storage.database;

import com.alderix.otg.storage.StorageState;

public interface DataBaseListener {

    void createDBFinish(StorageState ssState);
}
