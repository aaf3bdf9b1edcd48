package com.briridor.virtuososdk.internal.interfaces;

/**
 * Allows the engine to forward notification events
 * to the client interface.
 *
 */
public interface EngNotifier {
	/**
	 * Signals that the engine has started downloading/streaming assets.
	 */
	public void onStart();

	/**
	 * Notifies listeners of download state information changes.
	 * @param paused
	 * @param active
	 * @param complete
	 */
	public void onStateChanged(boolean paused, boolean active, boolean complete);

	/**
	 * Signals that the engine has stopped downloading/streaming assets.
	 */
	public void onFinish();
	
	/**
	 * Signals that an error has occurred.
	 * @param error
	 */
	public void onError(String error);

	/**
	 * Sends progress status to listeners.
	 * @param status
	 */
	public void onStatus(String status);
}
