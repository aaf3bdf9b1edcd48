/*
 * Obtains DRM licenses for MediaDrm key requests by posting the request bytes to a license server
 * and decoding a JSON reply. executeKeyRequest asks getLicenseAcquisitionUrl for a fresh URL,
 * posts with the headers from getRequestHeaders, then passes the parsed JSON to
 * parseLicenseResponse. Subclasses supply the base URL and the per-asset user, session and
 * merchant values. Both the URL and the header read the assetId field, so it must be set before a
 * key request runs.
 */
package com.briridor.virtuososdk.client.drm.castlabs;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.briridor.virtuososdk.client.drm.LicenseManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CastLabsLicenseManager extends LicenseManager
{
	private static final String TAG = CastLabsLicenseManager.class.getSimpleName();

	/**
	 * Fills 16 random bytes and writes each one as two lowercase hex digits, so the result is
	 * always 32 characters long.
	 */
	private static String generateSessionId() {
		byte[] number = new byte[16];
		new Random().nextBytes(number);

		StringBuilder sb = new StringBuilder(16 * 2);
		for (byte b : number) {
			// Masking widens the byte to the range 0..255, so a byte of -1 becomes 255 and prints
			// as "ff".
			sb.append(String.format(Locale.US, "%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Returns the decoded license only when "status" equals "OK" in any letter case and "license"
	 * is non-empty; any other status gives null. A missing "status", or a missing "license" under
	 * an OK status, makes getString throw JSONException.
	 */
	protected byte[] parseLicenseResponse(JSONObject response) throws JSONException {
		String statusCode = response.getString("status");

		String responseValue = null;
		if( !TextUtils.isEmpty(statusCode) )
		{
			if( "OK".equalsIgnoreCase(statusCode) )
			{
				responseValue = response.getString("license");
			}
		}

		byte[] license = null;
		if( !TextUtils.isEmpty(responseValue) )
		{
			license = Base64.decode(responseValue, Base64.DEFAULT);
		}

		return license;
	}

	@TargetApi(18)
	@Override
	public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws IOException
	{
		String url = getLicenseAcquisitionUrl();
		Log.d(TAG,"executeKeyRequest "+url+ " , uuid:"+uuid.toString());

		byte[] response = postRequest(url, request.getData(), getRequestHeaders());

		String jsonString = new String(response);

		// If the string is not quite right then the following code will throw a JSONException
		// This is also true if the response is not what we expect it to be.

		byte[] license;
		// Malformed JSON and missing fields end as a null license with a warning, while an
		// IOException from the post still reaches the caller.
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			license = parseLicenseResponse(jsonObject);

		} catch (JSONException je) {
			license = null;
			Log.w(TAG, "Failed to parse response as JSON");
		}

		return license;
	}

	@Override
	public Map<String, String> getRequestHeaders()
	{
		Map<String, String> requestParams = new HashMap<>();

		String keyCustomData = String.format("{\"userId\":\"%1$s\",\"sessionId\":\"%2$s\",\"merchant\":\"%3$s\"}",
				getUserId(assetId),
				getSessionId(assetId),
				getMerchant(assetId) );

		// URL-safe Base64 with no line wrapping keeps the JSON as a single header value with no
		// newlines.
		String headerCustomData = Base64.encodeToString(keyCustomData.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);

		requestParams.put("Content-Type", "application/octet-stream");
		requestParams.put("x-dt-custom-data", headerCustomData);

		return requestParams;
	}
	@Override
	public String getLicenseAcquisitionUrl()
	{
		// A new random id is made on each call, so two calls for the same asset give different
		// URLs.
		String logRequestId = generateSessionId();
		String assetId = this.assetId;
		String userId = getUserId(assetId);
		String sessionId = getSessionId(assetId);

		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.setTime(new Date());

		// The formatter's own UTC zone decides the printed time, down to milliseconds with literal
		// T and Z; the calendar only supplies the current instant.
		SimpleDateFormat drmDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'");
		drmDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		String urlTemplate = "%1$s?logRequestId=%2$s&sessionId=%3$s&userId=%4$s&drmTime=%5$s&assetId=%6$s";

		String url = String.format(Locale.US, urlTemplate, getBaseUrl(), logRequestId, sessionId, userId,
				drmDateFormat.format( calendar.getTime() ), assetId );
		Log.d(TAG, "license aquisition url: " + url);

		return url;
	}

	protected abstract String getBaseUrl();
	protected abstract String getMerchant(String assetId);
	protected abstract String getSessionId(String assetId);
	protected abstract String getUserId(String assetId);
}
