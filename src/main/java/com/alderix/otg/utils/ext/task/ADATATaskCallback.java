/*
 * Abstract hook that receives a task through onStart; ADATATask stores one via setCallback.
 */
package com.alderix.otg.utils.ext.task;

public abstract class ADATATaskCallback
{
    public abstract void onStart(ADATATask task);
}
