package com.briridor.virtuososdk.diagnostics;

import app.clock.Logger;

/**
 * Takes requests to reset the wifi connection after long network outages.
 */
public final class WifiMonitor {

	private static volatile long resetRequestedAt = 0L;

	private WifiMonitor() {
	}

	/** Records (and logs) a request for a wifi reset. */
	public static void requestReset() {
		resetRequestedAt = System.currentTimeMillis();
		Logger.info("wifi reset requested at " + resetRequestedAt);
	}
}
