/*
 * Reads an asset's stored ad record by the asset's id, in the form AdRefreshRecord.save writes it.
 */
package com.briridor.virtuososdk.ads.refresh;

import android.content.Context;

import com.briridor.virtuososdk.ads.dai.model.DaiDocument;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.internal.interfaces.AdFileManager;

/**
 * Reads the AdRefreshRecord files that AdRefreshRecord.save writes.
 */
public class AdRecordFileManager implements AdFileManager {

    private final Context context;

    public AdRecordFileManager(Context context) {
        this.context = context;
    }

    @Override
    public DaiDocument getAdRecord(IIdentifier asset) {
        AdRefreshRecord record = AdRefreshRecord.load(context, asset.getId());
        // With nothing stored, callers get a fresh record that carries only the asset id, rather
        // than null.
        if (record == null) {
            record = new AdRefreshRecord();
            record.setAssetId(asset.getId());
        }
        return record;
    }
}
