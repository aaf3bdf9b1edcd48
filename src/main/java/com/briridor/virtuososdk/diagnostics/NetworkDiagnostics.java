package com.briridor.virtuososdk.diagnostics;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import app.clock.Logger;

/**
 * Logs the state of the device's network interfaces, for diagnosing network failures.
 */
public final class NetworkDiagnostics {

	private NetworkDiagnostics() {
	}

	/** Writes each network interface, its up state and its addresses to the log. */
	public static void dumpState() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				StringBuilder sb = new StringBuilder();
				sb.append(ni.getName()).append(ni.isUp() ? " up" : " down");
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					sb.append(' ').append(addr.getHostAddress());
				}
				Logger.info("network interface: " + sb);
			}
		} catch (Exception e) {
			Logger.warn("could not read network interfaces: " + e.getMessage());
		}
	}
}
