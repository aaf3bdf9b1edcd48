/*
 * Maps a code for a given media type through three static tables, each keyed by media type and
 * then by code, which are built on the first mapCode call. mapCode starts from the code itself. It
 * turns the code into UNMAPPED when the media type has a fallback table that lacks the code, and
 * then lets an entry in the primary table replace the result. mapCodeWithOverride runs mapCode and
 * then lets an entry in the override table win over both.
 */
package com.briridor.virtuososdk.internal.impl;

import android.util.SparseArray;
import android.util.SparseIntArray;

public class IntentCodeMapper {
    /**
     * Returned for codes that have no mapping, and also stored as a value inside the tables.
     */
    public static int UNMAPPED = Integer.MIN_VALUE;
    private static SparseArray<SparseIntArray> fallbackCodes;
    private static SparseArray<SparseIntArray> overrideCodes;
    private static SparseArray<SparseIntArray> primaryCodes;

    /**
     * Several keys share one inner table object, for example fallback keys 20 and 21 and the many
     * primary and override keys given the same map, so editing one entry changes them all.
     */
    private static void initTables() {
        primaryCodes = new SparseArray<>();
        fallbackCodes = new SparseArray<>();
        overrideCodes = new SparseArray<>();
        SparseIntArray mediaEventMap = new SparseIntArray();
        mediaEventMap.put(10, -2);
        mediaEventMap.put(1, -2);
        mediaEventMap.put(9, -2);
        mediaEventMap.put(-2, UNMAPPED);
        primaryCodes.put(-1, mediaEventMap);
        mediaEventMap = new SparseIntArray();
        mediaEventMap.put(-3, 1);
        mediaEventMap.put(21, 1);
        mediaEventMap.put(20, 1);
        mediaEventMap.put(0, 1);
        mediaEventMap.put(1, 1);
        mediaEventMap.put(-1, 1);
        mediaEventMap.put(13, 1);
        mediaEventMap.put(14, 1);
        mediaEventMap.put(17, 1);
        mediaEventMap.put(16, 1);
        mediaEventMap.put(12, 1);
        mediaEventMap.put(19, 1);
        mediaEventMap.put(15, 1);
        fallbackCodes.put(-2, mediaEventMap);
        mediaEventMap = new SparseIntArray();
        mediaEventMap.put(-1, UNMAPPED);
        mediaEventMap.put(2, UNMAPPED);
        primaryCodes.put(19, mediaEventMap);
        mediaEventMap = new SparseIntArray();
        mediaEventMap.put(-3, 1);
        mediaEventMap.put(20, 1);
        mediaEventMap.put(21, 1);
        fallbackCodes.put(20, mediaEventMap);
        fallbackCodes.put(21, mediaEventMap);
        mediaEventMap = new SparseIntArray();
        mediaEventMap.put(-1, UNMAPPED);
        mediaEventMap.put(-2, UNMAPPED);
        mediaEventMap.put(21, UNMAPPED);
        mediaEventMap.put(20, UNMAPPED);
        primaryCodes.put(2, mediaEventMap);
        mediaEventMap = new SparseIntArray();
        mediaEventMap.put(-1, 2);
        mediaEventMap.put(-2, UNMAPPED);
        mediaEventMap.put(-3, UNMAPPED);
        primaryCodes.put(1, mediaEventMap);
        mediaEventMap = new SparseIntArray();
        mediaEventMap.put(-1, 2);
        primaryCodes.put(3, mediaEventMap);
        primaryCodes.put(4, mediaEventMap);
        primaryCodes.put(5, mediaEventMap);
        primaryCodes.put(6, mediaEventMap);
        primaryCodes.put(7, mediaEventMap);
        primaryCodes.put(15, mediaEventMap);
        primaryCodes.put(9, mediaEventMap);
        primaryCodes.put(16, mediaEventMap);
        primaryCodes.put(18, mediaEventMap);
        primaryCodes.put(13, mediaEventMap);
        primaryCodes.put(12, mediaEventMap);
        mediaEventMap = new SparseIntArray();
        mediaEventMap.put(1, UNMAPPED);
        mediaEventMap.put(2, UNMAPPED);
        mediaEventMap.put(-2, UNMAPPED);
        mediaEventMap.put(-3, UNMAPPED);
        overrideCodes.put(3, mediaEventMap);
        overrideCodes.put(4, mediaEventMap);
        overrideCodes.put(5, mediaEventMap);
        overrideCodes.put(6, mediaEventMap);
        overrideCodes.put(7, mediaEventMap);
        overrideCodes.put(11, mediaEventMap);
        overrideCodes.put(12, mediaEventMap);
        overrideCodes.put(13, mediaEventMap);
        overrideCodes.put(14, mediaEventMap);
        overrideCodes.put(15, mediaEventMap);
        overrideCodes.put(17, mediaEventMap);
        overrideCodes.put(16, mediaEventMap);
        overrideCodes.put(18, mediaEventMap);
        overrideCodes.put(19, mediaEventMap);
    }

    public static int mapCodeWithOverride(int mediaType, int code) {
        // mapCode runs first because it builds the tables; overrideCodes is null until then.
        int mappedCode = mapCode(mediaType, code);
        SparseIntArray overrides = overrideCodes.get(mediaType);
        if (overrides != null) {
            // Integer.MAX_VALUE marks a missing entry, since UNMAPPED is a real stored value.
            // Example: mapCodeWithOverride(3, 1) gets 1 from mapCode, because there is no fallback
            // table for 3 and its primary table has no key 1, and the override table for 3 then
            // turns it into UNMAPPED.
            int overrideValue = overrides.get(code, Integer.MAX_VALUE);
            if (overrideValue != Integer.MAX_VALUE) {
                mappedCode = overrideValue;
            }
        }
        return mappedCode;
    }

    public static int mapCode(int mediaType, int code) {
        // primaryCodes doubles as the flag that the tables exist.
        if (primaryCodes == null) {
            initTables();
        }
        int mappedCode = code;
        SparseIntArray fallbacks = fallbackCodes.get(mediaType);
        // Codes missing from an existing fallback table become unmapped.
        if (!(fallbacks == null || fallbacks.get(mappedCode) != 0 || mappedCode == UNMAPPED)) {
            mappedCode = UNMAPPED;
        }
        SparseIntArray mappings = primaryCodes.get(mediaType);
        if (mappings != null) {
            // A primary entry overrides the fallback step. Example: mapCode(1, -1) returns 2, and
            // mapCode(1, -2) returns UNMAPPED.
            int mapped = mappings.get(code, Integer.MAX_VALUE);
            if (mapped != Integer.MAX_VALUE) {
                mappedCode = mapped;
            }
        }
        return mappedCode;
    }
}
