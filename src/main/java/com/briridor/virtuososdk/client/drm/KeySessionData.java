/*
 * Holds the license state of one DRM key session for an asset: its init data, its key set id and a
 * map of license properties kept as strings. Callers copy properties in with updateValues and
 * stamp the load time with markLoaded. They then ask isRenewalDue, which parses the strings as
 * seconds and checks whether the license or playback window is nearly over.
 */
package com.briridor.virtuososdk.client.drm;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import app.clock.DrmConfig;
import app.clock.NetworkConfig;
import app.clock.Log2;

import java.util.HashMap;
import java.util.Map;

public class KeySessionData {

	final String assetId;
	final Map<String,String> values;

	private KeySetId keySetId = null;
	final VirtuosoDrmInitData initData;


	public KeySessionData(String assetId, VirtuosoDrmInitData data)
	{
		this.initData = data;
		this.assetId = assetId;
		values = new HashMap<>();
	}

	//
	// possible specific interpretation of this data
	//
	@SuppressWarnings("unused")
	private boolean getBooleanValue(String field, Map<String, String> values, boolean def)
	{
		// A missing or empty value gives the default; otherwise only text equal to true, ignoring
		// case, counts as true.
		String value = values.get(field);
		if(TextUtils.isEmpty(value) == false)
			return value.equalsIgnoreCase("true");
		return def;
	}
	
	@SuppressWarnings("unused")
	private boolean isRenewAllowed(Map<String, String> values)
	{
		return getBooleanValue("RenewAllowed", values, false);
	}
	
	@SuppressWarnings("unused")
	private boolean isLicenseExpired(Map<String, String> values)
	{
		long questionableDuration = getLongValue("LicenseDurationRemaining", values, Long.MAX_VALUE);
		return  questionableDuration < 0;
	}
	
	/**
	 * Returns def when the value is missing, empty or not a number. On API 26 or 27 with the zero
	 * duration setting on, a LicenseDurationRemaining of 0 is replaced by
	 * PlaybackDurationRemaining, for example 3600, or by 10000 when that is missing.
	 */
	private long getLongValue(String field, Map<String, String> values, long def )
	{
		String valueStr = values.get(field);
		if(TextUtils.isEmpty(valueStr) == false)
		{
			try {
				long  value = Long.valueOf(valueStr);

				if( (field.equals("LicenseDurationRemaining")) && (value == 0)) {
					int version = Build.VERSION.SDK_INT;

					if ((version == 26) || (version == 27)) {
						/*
                            Fix zero value for licence duration remaining on Android 8 devices.
                        */
						DrmConfig mdc = NetworkConfig.getNetworkSettingsOrDefault();

						if ((mdc != null) && (mdc.isZeroDurationFixEnabled()))
						{
							Log2.debug("Fixing zero duration license on Android 8");


							String valueStr2 = values.get("PlaybackDurationRemaining");

							if(TextUtils.isEmpty(valueStr2) == false)
							{
								value = Long.valueOf(valueStr2); // use the playback duration instead.
							}
							else
								value = 10000; // make up a rubbish value.
						}
					}
				}

				return value;
			}
			catch(Exception e)
			{
				Log2.debug("Exception during conversion of Long, returning default value.");
			}
		}
		return def;

	}

	@SuppressWarnings("unused")
	private boolean isPlaybackExpired(Map<String, String> values)
	{
		long questionableDuration = getLongValue("PlaybackDurationRemaining", values, Long.MAX_VALUE);
		// Zero counts as expired here, while the license duration above needs a negative value to
		// count as expired.
		return  questionableDuration <= 0;
	}

	public void updateValues(Map<String, String> licenseRequestProperties) {
		copyValue("RenewAllowed", licenseRequestProperties);
		copyValue("LicenseDurationRemaining", licenseRequestProperties);
		copyValue("PlaybackDurationRemaining", licenseRequestProperties);
	}

	@SuppressWarnings("WeakerAccess")
	public void copyValue(String key, Map<String, String> licenseRequestProperties) {
		// Stores null when the key is absent from the source, replacing any earlier value.
		values.put(key, licenseRequestProperties.get(key));
	}


	@SuppressWarnings("WeakerAccess")
	public VirtuosoDrmInitData getInitData() {
		return initData;
	}

	@SuppressWarnings("WeakerAccess")
	public String getAssetId() {
		return assetId;
	}

	@SuppressWarnings("WeakerAccess")
	public KeySetId getKeySetId() {
		return keySetId;
	}

	public void putValue(String key, String value) {
		values.put(key, value);
	}

	public void clearLoadedAt() {
		values.remove("loadedAt");
	}

	public void markLoaded() {
		putValue("loadedAt", "" + currentTimeSeconds());
	}

	public void setKeySetId(KeySetId creq) {
		keySetId = creq;
	}

	@SuppressWarnings("WeakerAccess")
	public boolean isRenewalDue() {

		// Renewal is never due unless RenewAllowed was set to true.
		if(!isRenewAllowed(values)) {
			return false;
		}

		if(isLicenseExpired(values) || isPlaybackExpired(values)) {
			return true;
		}

		final long now = currentTimeSeconds();

		final long licenseDurationRemainingSec = getLongValue("LicenseDurationRemaining", values, Long.MAX_VALUE);
		final long playbackDurationRemainingSec = getLongValue("PlaybackDurationRemaining", values, Long.MAX_VALUE);

		// Without a loadedAt stamp, for example after clearLoadedAt, the elapsed time comes out as
		// zero.
		final long loadedAtSec = getLongValue("loadedAt", values, now);
		final long elapsedSec = (now - loadedAtSec);

		// Adds a margin of at most 180 seconds so renewal falls due shortly before either window
		// ends. For example, a license of 600 loaded 500 s ago gives 500 + 180 = 680, and 600 -
		// 680 <= 0, so renewal is due; loaded 100 s ago, 320 s are left, so it is not due if
		// playback is absent.
		final long safeLicenseElapsedSec = elapsedSec + Math.min(licenseDurationRemainingSec, 3 * 60);


		if( (licenseDurationRemainingSec - safeLicenseElapsedSec) <= 0
				|| (playbackDurationRemainingSec - safeLicenseElapsedSec) <= 0) {
			return true;
		}

		return false;
	}

	@SuppressWarnings("WeakerAccess")
	public long currentTimeSeconds() {
		// Seconds since boot, unaffected by wall clock changes, so stored loadedAt values compare
		// correctly only within the same boot.
		return SystemClock.elapsedRealtime() / 1000;
	}
}
