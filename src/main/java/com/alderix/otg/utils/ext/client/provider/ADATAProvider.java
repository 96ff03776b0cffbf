/*
 * Runs file-provider operations in the background. Each public method first stops any running
 * listing and checks the connection flag. It then starts a worker thread that calls the matching
 * abstract underscore method, which a subclass implements. Results and failures are posted through
 * mHandler to the registered listener. The current path and its depth are static fields shared by
 * every instance; they are updated after successful directory changes and reset on connect.
 * Listing, sorting and searching may return several pages, each a JSONObject whose "end" flag says
 * whether more follow.
 */
package com.alderix.otg.utils.ext.client.provider;

import android.os.Handler;

import com.alderix.otg.utils.ext.client.thread.StopableThread;

import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public abstract class ADATAProvider implements ADATAProviderInterface {

	/**
	 * Holds the only cancellable worker: list assigns it, and cancelList stops it and clears it.
	 */
	protected StopableThread listThread;

	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the thread that
	 * constructs the provider; every notify method posts there.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Upper bound in milliseconds that connect waits for isConnected to drop, polling every
	 * TIMEOUT_DIV ms.
	 */
	private static final int TIMEOUT = 3000;
	private static final int TIMEOUT_DIV = 300;

	/**
	 * Static, so one path is shared by all provider instances; every assignment leaves it ending
	 * with a slash, e.g. "/docs/pics/".
	 */
	protected static String currentWorkingDirectory = "/";

	/**
	 * Number of path segments below root; 0 means root, which rootDirectory and therefore
	 * parentDirectory rely on.
	 */
	protected static int currentWorkingDirectoryDepth = 0;

	protected JSONObject mInfo;

	protected ADATAProviderListener mListener;

	/**
	 * Set only by the worker threads after _connect or _disconnect succeed; read by
	 * checkConnected, the wait in connect and the paging loops.
	 */
	protected boolean isConnected = false;
	
	/**
	 * If already connected, starts a disconnect in the background, and the worker then polls
	 * isConnected until that finishes. Both connect and disconnect are synchronized, so the nested
	 * call reenters the same lock.
	 */
	public synchronized void connect() {
		cancelList();
		if (this.isConnected) {
			disconnect();
		}
		cancelList();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int counter = 0;
					// wait for a pending disconnect to finish before connecting
					while (ADATAProvider.this.isConnected) {
						try {
							Thread.sleep(TIMEOUT_DIV);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// TIMEOUT / TIMEOUT_DIV is 10, and the check runs after each sleep. It
						// throws once counter reaches 10, so about 11 sleeps (3300 ms) pass before
						// the listener gets the error.
						if (counter++ >= TIMEOUT / TIMEOUT_DIV)
							throw new ADATAProviderException(
									"connection time out");
					}
					_connect();
					ADATAProvider.this.isConnected = true;
					// A fresh connection starts at root, so the depth is reset together with the
					// path.
					ADATAProvider.currentWorkingDirectory = "/";
					ADATAProvider.currentWorkingDirectoryDepth = 0;
					notifyConnected();
				} catch (ADATAProviderException e) {
					e.printStackTrace();
					ADATAProvider.this.notifyError(e.getMessage());
				}
			}
		}).start();

	}

	/**
	 * When not connected, only an error callback happens; on success the path returns to root
	 * before onDisconnected is posted.
	 */
	public synchronized void disconnect() {
		cancelList();
		if (checkConnected()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						_disconnect();
						ADATAProvider.this.isConnected = false;
						ADATAProvider.currentWorkingDirectory = "/";
						notifyDisconnected();
					} catch (ADATAProviderException e) {
						e.printStackTrace();
						ADATAProvider.this.notifyError(e.getMessage());
					}
				}
			}).start();
		}
	}

	public void printWorkingDirectory() {
		cancelList();
		if (checkConnected()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					notifyWorkingDirectory();
				}
			}).start();
		}

	}

	/**
	 * The name is appended to the current path, and the shared path changes only after
	 * _changeDirectory succeeds.
	 */
	public void changeDirectory(final String directory) {
		cancelList();
		if (checkConnected()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						_changeDirectory(directory);
						currentWorkingDirectory += directory + "/";
						// Depth is derived from the path: "/docs/pics/" splits into "", "docs" and
						// "pics" (trailing empties are dropped), so depth is 3 - 1 = 2.
						String[] arr = currentWorkingDirectory.split("/");
						ADATAProvider.currentWorkingDirectoryDepth = arr.length - 1;
						notifyWorkingDirectory();
					} catch (ADATAProviderException e) {
						e.printStackTrace();
						ADATAProvider.this.notifyError(e.getMessage());
					}
				}
			}).start();
		}
	}

	public void parentDirectory() {
		cancelList();
		if (checkConnected()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (!rootDirectory()) {
							_parentDirectory();
							// Drops the trailing slash and finds the previous one: for
							// "/docs/pics/", lastIndexOf on "/docs/pics" is 5, and substring(0, 6)
							// leaves "/docs/".
							int s = currentWorkingDirectory.substring(0,
									currentWorkingDirectory.length() - 1)
									.lastIndexOf("/");
							currentWorkingDirectory = currentWorkingDirectory
									.substring(0, s + 1);
							currentWorkingDirectoryDepth--;
							notifyWorkingDirectory();
						} else {
							// At root the subclass is not called; the caller gets an error
							// instead.
							notifyError("Already at root directory");
						}
					} catch (ADATAProviderException e) {
						e.printStackTrace();
						ADATAProvider.this.notifyError(e.getMessage());
					}
				}
			}).start();
		}
	}

	/**
	 * refresh is passed unchanged to _list on every page request.
	 */
	public void list(final boolean refresh) {
		cancelList();
		if (checkConnected()) {
			this.listThread = new StopableThread(new Runnable() {
				@Override
				public void run() {
					// Snapshots the path so notifyList can drop pages that arrive after the
					// directory has changed.
					String listWorkingDirectory = currentWorkingDirectory;
					try {
						boolean end;
						// Keeps requesting pages until one reports end or the provider is
						// disconnected.
						do {
							// A null page ends the loop with no callback, and a page without an
							// "end" key counts as the last one.
							JSONObject list = _list(refresh);
							if (list == null)
								return;
							end = list.optBoolean("end", true);
							notifyList(listWorkingDirectory, list, end);
						} while (!end && ADATAProvider.this.isConnected);
					} catch (ADATAProviderException e) {
						e.printStackTrace();
						ADATAProvider.this.notifyError(e.getMessage());
					}
				}
			});
			this.listThread.start();
		}
	}

	public void move(final List<JSONObject> list) {
		cancelList();
		if (checkConnected()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						_move(list);
						notifyMoved();
					} catch (ADATAProviderException e) {
						e.printStackTrace();
						ADATAProvider.this.notifyError(e.getMessage());
					}
				}
			}).start();
		}
	}

	public void delete(final List<JSONObject> list) {
		cancelList();
		if (checkConnected()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						_delete(list);
						notifyDeleted();
					} catch (ADATAProviderException e) {
						e.printStackTrace();
						ADATAProvider.this.notifyError(e.getMessage());
					}
				}
			}).start();
		}
	}

	public void createDirectory(final String directoryName) {
		cancelList();
		if (checkConnected()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						_createDirectory(directoryName);
						notifyDirectoryCreated();
					} catch (ADATAProviderException e) {
						e.printStackTrace();
						ADATAProvider.this.notifyError(e.getMessage());
					}
				}
			}).start();
		}
	}

	/**
	 * Pages come from _sort and go to onSorted, filtered by a path snapshot as in list. This
	 * thread is not stored in listThread, so cancelList does not stop it.
	 */
	@Override
	public void sort(final Comparator<JSONObject> comp) {
		cancelList();
		if (checkConnected()) {
			new Thread(
					new Runnable() {
						@Override
						public void run() {
							String listWorkingDirectory = currentWorkingDirectory;
							try {
								boolean end;
								do {
									JSONObject list = _sort(comp);
									if (list == null)
										return;
									end = list.optBoolean("end", true);
									notifySorted(listWorkingDirectory, list,
											end);
								} while (!end
										&& ADATAProvider.this.isConnected);
							} catch (ADATAProviderException e) {
								e.printStackTrace();
								ADATAProvider.this.notifyError(e.getMessage());
							}
						}
					}).start();
		}
	}

	/**
	 * Same paging loop as list, with pages going to onSearchResult. The thread is not kept in
	 * listThread, so later operations cannot cancel it.
	 */
	@Override
	public void search(final String keyword) {
		cancelList();
		if (checkConnected()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String listWorkingDirectory = currentWorkingDirectory;
					try {
						boolean end;
						do {
							JSONObject list = _search(keyword);
							if (list == null)
								return;
							end = list.optBoolean("end", true);
							notifySearched(listWorkingDirectory, list, end);
						} while (!end && ADATAProvider.this.isConnected);
					} catch (ADATAProviderException e) {
						e.printStackTrace();
						ADATAProvider.this.notifyError(e.getMessage());
					}
				}
			}).start();
		}
	}

	public void setListener(ADATAProviderListener listener) {
		this.mListener = listener;
	}

	public ADATAProviderListener getListener() {
		return this.mListener;
	}

	public JSONObject getInfo() {
		return this.mInfo;
	}

	public void setInfo(JSONObject info) {
		this.mInfo = info;
	}

	/**
	 * Each notify method checks mListener only when the posted runnable executes, so whichever
	 * listener is set at that moment receives the call.
	 */
	protected void notifyConnected() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (ADATAProvider.this.mListener != null) {
					ADATAProvider.this.mListener.onConnected();
				}
			}
		});
	}

	protected void notifyDisconnected() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (ADATAProvider.this.mListener != null) {
					ADATAProvider.this.mListener.onDisconnected();
				}
			}
		});
	}

	/**
	 * Reads the shared path when the post runs, not when it was queued.
	 */
	private void notifyWorkingDirectory() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (ADATAProvider.this.mListener != null) {
					ADATAProvider.this.mListener
							.onChangeDirectory(currentWorkingDirectory);
				}
			}
		});
	}

	/**
	 * Posts nothing when path differs from the current directory, which discards pages for a
	 * directory the user has left.
	 */
	protected void notifyList(final String path, final JSONObject list,
			final boolean end) {
		if (path.equals(currentWorkingDirectory)) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (ADATAProvider.this.mListener != null) {
						ADATAProvider.this.mListener.onList(list, end);
					}
				}
			});
		}
	}

	protected void notifyError(final String error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (ADATAProvider.this.mListener != null) {
					ADATAProvider.this.mListener.onError(error);
				}
			}
		});
	}

	protected void notifyMoved() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (ADATAProvider.this.mListener != null) {
					ADATAProvider.this.mListener.onMoved();
				}
			}
		});
	}

	protected void notifyDeleted() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (ADATAProvider.this.mListener != null) {
					ADATAProvider.this.mListener.onDeleted();
				}
			}
		});
	}

	protected void notifyDirectoryCreated() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (ADATAProvider.this.mListener != null) {
					ADATAProvider.this.mListener.onDirectoryCreated();
				}
			}
		});
	}

	/**
	 * Decided by depth alone, not by the path string.
	 */
	public boolean rootDirectory() {
		return currentWorkingDirectoryDepth == 0;
	}

	/**
	 * Gate used by every operation except connect; a false result is also reported to the listener
	 * as an error.
	 */
	protected boolean checkConnected() {
		if (!isConnected) {
			notifyError("The provider is not connected");
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Asks the listing thread to stop and forgets it; a null listThread just stays null.
	 */
	protected void cancelList() {
		if (this.listThread != null) {
			this.listThread.stopThread();
		}
		this.listThread = null;
	}

	protected void notifySorted(final String path, final JSONObject list,
			final boolean end) {
		if (path.equals(currentWorkingDirectory)) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (ADATAProvider.this.mListener != null) {
						ADATAProvider.this.mListener.onSorted(list, end);
					}
				}
			});
		}
	}

	protected void notifySearched(final String path, final JSONObject list,
			final boolean end) {
		if (path.equals(currentWorkingDirectory)) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (ADATAProvider.this.mListener != null) {
						ADATAProvider.this.mListener.onSearchResult(list, end);
					}
				}
			});
		}
	}

	/**
	 * Subclasses do the backend work here. These methods run on worker threads and report failure
	 * by throwing, which the caller turns into onError.
	 */
	protected abstract void _connect() throws ADATAProviderException;

	protected abstract void _disconnect() throws ADATAProviderException;

	protected abstract void _changeDirectory(String directory)
			throws ADATAProviderException;

	protected abstract void _parentDirectory() throws ADATAProviderException;

	/**
	 * Returns one page; the base class reads its "end" flag and keeps calling until it is true.
	 */
	protected abstract JSONObject _list(boolean refresh)
			throws ADATAProviderException;

	protected abstract void _move(List<JSONObject> list)
			throws ADATAProviderException;

	protected abstract void _createDirectory(String directoryName)
			throws ADATAProviderException;

	protected abstract JSONObject _search(String keyword)
			throws ADATAProviderException;

	protected abstract void _delete(List<JSONObject> list)
			throws ADATAProviderException;

	protected abstract JSONObject _sort(Comparator<JSONObject> comp)
			throws ADATAProviderException;

}
