/*
 * Thread with a protected threadRunning flag, true from construction, which stopThread clears
 * without interrupting the thread.
 */
package com.alderix.otg.utils.ext.client.thread;

public class StopableThread extends Thread {
	protected boolean threadRunning = true;
	
	public StopableThread(){
		super();
	}
	
	public StopableThread(Runnable runnable){
		super(runnable);
	}
	
	public void stopThread(){
		this.threadRunning = false;
	}

}
