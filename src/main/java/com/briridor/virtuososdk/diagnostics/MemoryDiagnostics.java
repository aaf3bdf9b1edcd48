package com.briridor.virtuososdk.diagnostics;

import app.clock.Logger;

/**
 * Logs a snapshot of the runtime's memory use, for diagnosing failures.
 */
public final class MemoryDiagnostics {

	private MemoryDiagnostics() {
	}

	/** Writes the runtime's free, total and max memory in Kb to the log. */
	public static void snapshot() {
		Runtime rt = Runtime.getRuntime();
		Logger.info("memory: free " + (rt.freeMemory() / 1024) + "Kb, total " + (rt.totalMemory() / 1024)
				+ "Kb, max " + (rt.maxMemory() / 1024) + "Kb");
	}
}
