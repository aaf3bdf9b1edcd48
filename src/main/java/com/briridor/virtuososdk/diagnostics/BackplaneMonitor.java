package com.briridor.virtuososdk.diagnostics;

import android.os.Environment;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import app.clock.Logger;

/**
 * Watches the external storage state and tells its listeners whether storage is usable.
 * A listener hears the current state when added and again whenever the state changes.
 */
public final class BackplaneMonitor {

	/** Told whether the monitored storage is okay to use. */
	public interface StorageStateListener {
		void isOkay(boolean b);
	}

	private static final long CHECK_INTERVAL_MS = 30000L;
	private static BackplaneMonitor instance = null;

	private final CopyOnWriteArrayList<StorageStateListener> listeners = new CopyOnWriteArrayList<>();
	private Timer timer = null;
	private Boolean lastOkay = null;

	private BackplaneMonitor() {
	}

	public static synchronized BackplaneMonitor getInstance() {
		if (instance == null) {
			instance = new BackplaneMonitor();
		}
		return instance;
	}

	public synchronized void addListener(StorageStateListener listener) {
		if (listener == null || listeners.contains(listener)) return;
		listeners.add(listener);
		if (timer == null) {
			timer = new Timer("BackplaneMonitor", true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					check();
				}
			}, CHECK_INTERVAL_MS, CHECK_INTERVAL_MS);
		}
		listener.isOkay(isStorageOkay());
	}

	public synchronized void removeListener(StorageStateListener listener) {
		listeners.remove(listener);
	}

	/** Stops monitoring and drops all listeners. */
	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		listeners.clear();
		lastOkay = null;
	}

	private void check() {
		boolean okay = isStorageOkay();
		synchronized (this) {
			if (lastOkay != null && lastOkay == okay) return;
			lastOkay = okay;
		}
		if (Logger.isLoggable(3)) {
			Logger.debug("storage state changed, okay = " + okay);
		}
		for (StorageStateListener l : listeners) {
			l.isOkay(okay);
		}
	}

	private static boolean isStorageOkay() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
