/*
 * Finds which of an asset's segments overlap the ad record's cue points, using DaiProcessor, then
 * sets containsAd=1 on each of those segment rows through the fragment provider of the client
 * package. The package name comes from the app's own manifest metadata.
 */
package com.briridor.virtuososdk.ads.breaks;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.BaseColumns;

import app.clock.Logger;
import app.download.model.SegmentRecord;

import com.briridor.virtuososdk.ads.googledai.DaiProcessor;
import com.briridor.virtuososdk.ads.refresh.AdRefreshRecord;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.database.impl.provider.FragmentContract;

import java.util.List;

/**
 * Marks the segments of an asset that fall inside the ad breaks as ad segments (containsAd=1).
 */
public class AdBreakProcessor {

    public void apply(AdRefreshRecord breaks, ISegmentedAsset file, Context context) {
        AdRefreshRecord.setContext(context);
        List<SegmentRecord> adSegments = new DaiProcessor().processManifest(breaks.getCuePoints(), file.getSegments(context));
        // When no segment overlaps an ad span, nothing is written and the package lookup is
        // skipped.
        if (adSegments.isEmpty()) {
            return;
        }
        String clientPackage;
        try {
            clientPackage = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.briridor.virtuososdk.client.pckg");
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package info cannot be found, no segment is marked and the failure
            // is only logged.
            Logger.info("Ad segments not marked : " + e.getMessage());
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("containsAd", 1);
        // The asset's key is appended to the fragment parent uri, so each update is limited to
        // this asset's segments; within that uri, _id picks the segment.
        Uri uri = Uri.parse(FragmentContract.parentUri(clientPackage) + file.getKey());
        for (SegmentRecord segment : adSegments) {
            // This makes one provider update per ad segment; the count of rows changed is not
            // checked.
            context.getContentResolver().update(uri, cv, BaseColumns._ID + "=?", new String[] { String.valueOf(segment.getId()) });
        }
    }
}
