/*
 * Loads a JSON object's top-level keys into a string map of DRM properties. Invalid JSON is logged
 * as a warning and leaves the map empty.
 */
package com.briridor.virtuososdk.database.impl.provider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.clock.Logger;

/**
 * Basic wrapping for drm properties loaded from a json object
 */
public class DrmProperties {

	private Map<String, String> properties;
	
	DrmProperties(String jsonProperties) {
		properties = new HashMap<String, String>();
		try {
			JSONObject properties_x = new JSONObject(jsonProperties);
			Iterator<String> iterator = properties_x.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				// optString gives the string form of each value, including non-string values.
				String value = properties_x.optString(key);
				if (value != null)
				{
					properties.put(key, value);
				}
			}
		} catch (JSONException e) {
			Logger.warn("Issue loading json for drm properties: " + e.getMessage());
		}
	}
	
	/**
	 * Returns the internal map itself, not a copy.
	 */
	Map<String, String> getProperties() {
		return properties;
	}
}
