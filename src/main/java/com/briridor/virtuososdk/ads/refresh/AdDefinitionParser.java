package com.briridor.virtuososdk.ads.refresh;

import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import okio.BufferedSource;

import app.clock.Logger;

import java.io.IOException;

/**
 * Reads a JSON ad definition into an AdRefreshRecord that remembers the url it came from.
 */
public class AdDefinitionParser {

    /** Returns null for a null source or when reading fails; a failure is only logged. */
    public AdRefreshRecord parse(BufferedSource source, String url) {
        AdRefreshRecord record = null;
        if (source != null) {
            try {
                record = new Moshi.Builder().build().adapter(AdRefreshRecord.class).fromJson(source);
                if (record != null) {
                    record.setUrl(url);
                    record.setRefreshTime(System.currentTimeMillis());
                }
            } catch (JsonDataException ex) {
                if (Logger.isLoggable(4)) {
                    Logger.info("Ad definition missing data : " + ex.getMessage());
                }
            } catch (IOException ex) {
                if (Logger.isLoggable(4)) {
                    Logger.info("Ad definition invalid : " + ex.getMessage());
                }
            }
        }
        return record;
    }
}
