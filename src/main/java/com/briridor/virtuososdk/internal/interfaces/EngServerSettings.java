package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.IServerSettings;

import java.net.URL;

/**
 * Extends the {@link IServerSettings} interface to
 * add functionality for use by the engine.
 *
 */
public interface EngServerSettings extends IServerSettings {
	/**
	 * Clears all the server session settings.
	 */
	public void clearSession();

	/**
	 * Reset server session settings to defaults.
	 */
	public void resetDefaults();
	
	/**
	 * Resets this settings object for reuse.
	 * @return this object, to allow chaining
	 */
	public EngServerSettings reset();

	/**
	 * Returns whether server communication is enabled.
	 * @return true if the SDK has server communications enabled
	 */
	public boolean isEnabled();
	
	/**
	 * Adds a setting change listener
	 * @param listener
	 */
    public void addListener(SettingsListener listener);
    
    /**
     * Sets the secure state.
     */
    public void setSecure(boolean state);
    
    /**
     * Reads the state set by setSecure.
     */
    public boolean isSecure2();
   
    
    /**
     * Sets the server's domain to connect to
     * @param server
     */
    public void setServerUrl(String server);
  
    public String getServerToken();
    
    /**
     * Sets the server token.
     * @param token
     */
    public void setServerToken(String token);
    
    /**
     * Timeout is set as a long here, while the read and connect timeouts are returned as ints.
     */
    public void setTimeout(long timeout);
    
    public boolean isDebug2();

    /**
     * Retry limit getter and setter pair.
     */
    public int getRetryLimit();
    public void setRetryLimit(int value);
    
    /**
     * Sets the server endpoints.
     * @param url
     * @param token
     * @param server
     * @param serverToken
     * @param serverId
     */
    public void setEndpoints(URL url, String token, String server, String serverToken, String serverId);
    
    /**
     * Resets the server endpoints.
     * 
     */
    public void resetCredentials();
    
    /**
     * Interface for listening to changes to settings
     */
    public interface SettingsListener {
    	/**
    	 * The settings have changed.
    	 */
    	public void onChanged();
    }

    /**
     * Returns whether the sdk has been registered
     * @return
     */
    public boolean isRegistered();

    /**
     * Persists the settings.
     */
    public void save();
    
    /**
     * Refreshes the settings objects.
     */
    public void refreshSettings();

    /**
     * Returns the base settings for this interface;
     * @return
     */
    public IServerSettings getBaseSettings();

    /**
     * Read and connect timeouts are returned separately.
     */
    public int getReadTimeout2();

    public int getConnectTimeout2();

    /**
     * The public key of the application, as stored with {@link #setEndpoints}.
     */
    public String getServerId();

    /**
     * Drops the stored licence, so that the next sync fetches and validates it again.
     */
    public void forgetLicenses();

    /**
     * Drops the stored backplane events of the previous user.
     */
    public void clearEvents();

    /**
     * The most assets the device may hold downloaded; 0 or less for no limit.
     */
    public long getMaxPermittedDownloads();

    /**
     * Seconds an asset may be kept after its download (expiry after download).
     */
    public long getExpiryWindow();

    /**
     * Seconds an asset may be kept after it is first played (expiry after play).
     */
    public long getDefaultFileSize();

    /**
     * Whether permission is asked of the backplane when an asset is queued.
     */
    public boolean isRpqEnabled();

    /**
     * Reads the settings from their store again.
     */
    public void refresh();

    /**
     * Names the engine, service and workers read these values under. The authentication state
     * (0 none, 1 authenticated, 2 lapsed, 4 blocked) is the one {@link #getRetryLimit()} reads.
     */
    default int getAuthenticationStatus() { return getRetryLimit(); }
    default int getAuthStatus() { return getRetryLimit(); }
    default int getStatus() { return getRetryLimit(); }
    default int getRegistrationStatus() { return getRetryLimit(); }
    default int getDownloaderState() { return getRetryLimit(); }
    default int getPauseState() { return getRetryLimit(); }
    /** Registered and holding a valid licence. */
    default boolean isAuthenticated() { return isRegistered(); }
    /** Whether the backplane lets this device download; {@link #isSecure()} reads it. */
    default boolean isDownloadEnabled() { return isSecure(); }
    /** The service keeps its foreground notification while downloads are enabled. */
    default boolean isForegroundRequired() { return isDownloadEnabled(); }
    /** The user the device is registered for; {@link #getHost()} reads it. */
    default String getUser() { return getHost(); }
    /** The device id; {@link #getUserAgent()} reads it. */
    default String getDeviceId() { return getUserAgent(); }
}
