/*
 * Turns a buffered JSON source into a DaiDocument by binding it with a Moshi adapter. Failures are
 * logged, not thrown.
 */
package com.briridor.virtuososdk.ads.dai.model;

import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import okio.BufferedSource;

import app.clock.Logger;

import java.io.IOException;

public class DaiDocumentParser
{
    /**
     * Returns null when source is null or when binding fails with JsonDataException or
     * IOException, so callers must null-check the result.
     */
    public DaiDocument parse(BufferedSource source)
    {
        DaiDocument document = null;

        if (source != null)
        {
            try
            {
                // A new Moshi instance and adapter are built on each call, and JSON values of the
                // wrong type raise JsonDataException.
                document = (DaiDocument) new Moshi.Builder().build().adapter(DaiDocument.class).fromJson(source);
            } catch (JsonDataException ex)
            {
                if (Logger.isLoggable(4)) {
                    Logger.info("DAI document missing data : " + ex.getMessage());
                }
            } catch (IOException ex)
            {
                if (Logger.isLoggable(4)) {
                    Logger.info("DAI document invalid : " + ex.getMessage());
                }
            } finally {
                // A non-null source is closed on every path, so callers must not reuse it; close
                // errors are ignored.
                try { source.close(); } catch (IOException ignored)
                {}
            }
        }
        return document;
    }
}
