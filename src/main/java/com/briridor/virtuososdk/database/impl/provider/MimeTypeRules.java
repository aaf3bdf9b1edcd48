/*
 * Decides whether a MIME type is permitted for a given manifest kind and segment kind, using rules
 * loaded from a JSON object. parseJson reads the JSON, and buildSettingsMap turns its HLS, DASH
 * and ALL objects into a map from manifest name to segment name to allowed MIME strings.
 * isMimeTypeAllowed converts the integer codes to enum values, checks the manifest-specific list
 * first and the ALL list second, and can report the lists that did not match through the caller's
 * list. Until parseJson succeeds, settingsMap is null and every query returns false.
 */
package com.briridor.virtuososdk.database.impl.provider;

import com.briridor.virtuososdk.client.IMimeTypeSettings.ManifestType;
import com.briridor.virtuososdk.client.IMimeTypeSettings.SegmentType;
import com.briridor.virtuososdk.internal.interfaces.EngMimeTypeSettings;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import virtuoso.media.util.MimeTypes;

public class MimeTypeRules implements EngMimeTypeSettings {

    private EngSettings listener = null;

    private JSONObject settingsJson;

    /**
     * Keyed by ManifestType name, then by SegmentType name; each successful parse replaces the
     * whole map, and invalid JSON sets it to null.
     */
    private HashMap<String, HashMap<String, List<String>>> settingsMap;

    public MimeTypeRules(EngSettings listener) {
        this.listener = listener;
    }

    /**
     * Returns false when no rules are loaded or the segment code is unknown; an unknown manifest
     * code leaves only the ALL rules. Each list that is consulted but does not match is appended
     * to expectedMimeTypes, so the caller sees every alternative that was tried.
     */
    @Override
    public boolean isMimeTypeAllowed(int manifestType, int segmentType, String mimeType,  ArrayList<String> expectedMimeTypes) {
        boolean result = false;
        if (settingsMap != null) {
            ManifestType manifestTypeRule = toManifestType(manifestType);
            SegmentType segmentTypeRule = toSegmentType(segmentType);

            // A null manifest rule leaves this map null, so only the fallback ALL rules below can
            // allow the type.
            Map<String, List<String>> manifestTypeMap = manifestTypeRule != null ? settingsMap.get(manifestTypeRule.name()) : null;
            Map<String, List<String>> fallbackManifestTypeMap = settingsMap.get(ManifestType.ALL.name());

            List<String> segmentTypeMatch;
            if (segmentTypeRule != null) {
                // First lets check the manifest type specific rules
                if (manifestTypeMap != null) {
                    if (manifestTypeMap.containsKey(segmentTypeRule.name())) {
                        segmentTypeMatch = manifestTypeMap.get(segmentTypeRule.name());
                        if (segmentTypeMatch != null) {
                              result = matchesAny(segmentTypeMatch, mimeType);
                              if (!result && expectedMimeTypes != null) {
                                  expectedMimeTypes.addAll(segmentTypeMatch);
                              }
                        }
                    }

                    // TEXT segments get a second check through MimeTypes, which may also add to
                    // expectedMimeTypes; this check runs only when the manifest type has its own
                    // rules.
                    if(!result && segmentTypeRule == SegmentType.TEXT){
                        result = MimeTypes.isTextMimeTypeAllowed(mimeType,expectedMimeTypes);
                    }
                }

                // Only if we haven't already met our conditions do we check the fallback
                if (!result && fallbackManifestTypeMap != null) {
                    if (fallbackManifestTypeMap.containsKey(segmentTypeRule.name())) {
                        segmentTypeMatch = fallbackManifestTypeMap.get(segmentTypeRule.name());
                        if (segmentTypeMatch != null) {
                            result = matchesAny(segmentTypeMatch, mimeType);
                            if (!result && expectedMimeTypes != null) {
                                expectedMimeTypes.addAll(segmentTypeMatch);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    // Invalid JSON clears the rules.
    public void parseJson(String jsonString) {
        try {
            settingsJson = new JSONObject(jsonString);
        } catch (JSONException e) {
            settingsJson = null;
            settingsMap = null;
        }
        // A successful parse rebuilds the map from scratch, so keys missing from the new JSON no
        // longer apply.
        if (settingsJson != null) {
            buildSettingsMap();
        }
    }

    @Override
    public String toString() {
        // Returns the loaded JSON text, or an empty string when none is loaded.
        return settingsJson != null ? settingsJson.toString() : "";
    }

    private static ManifestType toManifestType(int manifestType) {
        ManifestType manifestTypeValue;
        // Codes without a case return null, which isMimeTypeAllowed treats as having no
        // manifest-specific rules.
        switch (manifestType) {
            case 4:
                manifestTypeValue = ManifestType.ALL;
                break;
            case 8:
                manifestTypeValue = ManifestType.DASH;
                break;
            case 6:
                manifestTypeValue = ManifestType.HLS;
                break;
            default:
                manifestTypeValue = null;
                break;
        }
        return manifestTypeValue;
    }

    private static SegmentType toSegmentType(int segmentType) {
        SegmentType segmentTypeValue;
        // Codes 4 and 5 both map to TEXT; any unlisted code returns null, which makes
        // isMimeTypeAllowed return false.
        switch (segmentType) {
            case 2:
                segmentTypeValue = SegmentType.VIDEO;
                break;
            case 3:
                segmentTypeValue = SegmentType.AUDIO;
                break;
            case 4:
                segmentTypeValue = SegmentType.TEXT;
                break;
            case 5:
                segmentTypeValue = SegmentType.TEXT;
                break;
            case 6:
                segmentTypeValue = SegmentType.INIT;
                break;
            case 7:
                segmentTypeValue = SegmentType.LICENSE;
                break;
            case 8:
                segmentTypeValue = SegmentType.IFRAME;
                break;
            case 9:
                segmentTypeValue = SegmentType.ANCILLARY;
                break;
            default:
                segmentTypeValue = null;
                break;
        }
        return segmentTypeValue;
    }

    private static HashMap<String, List<String>> parseSegmentTypes(JSONObject manifestTypeJson) {
        HashMap<String, List<String>> segmentsMap = new HashMap<>();
        // Only keys spelled exactly like a SegmentType constant are read, and empty arrays are
        // dropped, so that segment type falls through to the fallback rules.
        for (SegmentType segmentType : SegmentType.values()) {
            JSONArray mimeTypesJson = manifestTypeJson.optJSONArray(segmentType.name());
            if (mimeTypesJson != null && mimeTypesJson.length() > 0) {
                ArrayList mimeTypesList = new ArrayList();
                for (int i = 0; i < mimeTypesJson.length(); ++i) {
                    // Entries are stored as written, not lowercased, while matchesAny lowercases
                    // only the queried type, so rule text in uppercase never matches exactly.
                    mimeTypesList.add(mimeTypesJson.optString(i, ""));
                }
                segmentsMap.put(segmentType.name(), mimeTypesList);
            }
        }
        return segmentsMap;
    }

    private void buildSettingsMap() {
        settingsMap = new HashMap<>();
        JSONObject manifestTypeJson;
        // Only the HLS, DASH and ALL objects are read; other top-level keys are ignored.
        manifestTypeJson = settingsJson.optJSONObject(ManifestType.HLS.name());
        if (manifestTypeJson != null) {
            settingsMap.put(ManifestType.HLS.name(), parseSegmentTypes(manifestTypeJson));
        }
        manifestTypeJson = settingsJson.optJSONObject(ManifestType.DASH.name());
        if (manifestTypeJson != null) {
            settingsMap.put(ManifestType.DASH.name(), parseSegmentTypes(manifestTypeJson));
        }
        manifestTypeJson = settingsJson.optJSONObject(ManifestType.ALL.name());
        if (manifestTypeJson != null) {
            settingsMap.put(ManifestType.ALL.name(), parseSegmentTypes(manifestTypeJson));
        }
    }

    private static boolean matchesAny(List <String> segmentTypeMatch, String mimeType) {
        boolean result = false;
        for (String mimeTypeMatch : segmentTypeMatch) {
            // For example, 'Video/MP4' becomes 'video/mp4', which matches the entry 'video/mp4'
            // exactly or the entry 'video/mp4; codecs=avc1' by containment. The query must sit
            // inside the entry, not the reverse, so the entry 'video' does not match 'video/mp4'.
            if (mimeType.toLowerCase(Locale.US).equals(mimeTypeMatch) || mimeTypeMatch.contains(mimeType.toLowerCase(Locale.US))) {
                result = true;
                break;
            }
        }
        return result;
    }
}
