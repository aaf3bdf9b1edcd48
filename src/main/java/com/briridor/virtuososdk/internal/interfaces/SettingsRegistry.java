package com.briridor.virtuososdk.internal.interfaces;

import android.content.Context;

/**
 * Settings Registry.
 * Provides the ability to store key/value pairs.
 */
public interface SettingsRegistry {
	/**
	 * Get the value for the given key.
	 *
	 * @param key    the value's key
	 * @return the value for the given key
	 */
	String getValue(String key);

	/**
	 * Set the value for the given key.
	 *
	 * @param key   the value's key
	 * @param value the value
	 */
	void setValue(String key, String value);


	/**
	 * Listener for registry loading.
	 *
	 */
	public interface RegistryListener {
		void registryLoaded();
	}

	/**
	 * Adds a registry listener
	 * @param listener
	 */
	public void addRegistryListener(RegistryListener listener);

	/**
	 * Check this before relying on values. Otherwise register a listener for registryLoaded.
	 */
	public boolean isLoaded();

	public void removeRegistryListener(RegistryListener listener);

	/**
	 * Both path and URL lookups need a Context and engine settings.
	 */
	String getPath(Context context, EngSettings engSettings);


	String getUrl(Context context, EngSettings engSettings);
}
