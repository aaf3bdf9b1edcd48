package com.briridor.virtuososdk.ads.dai;

import android.database.Cursor;

import com.briridor.virtuososdk.ads.AbstractAd;
import com.briridor.virtuososdk.client.ads.IServerDAIPackage;
import com.briridor.virtuososdk.interfaces.toolkit.AssetAdProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The server-side (DAI) ads of one asset: its vastad rows in the order the cursor gives them (by
 * startTime), with the provider that reports their impressions.
 */
public class ServerDaiPackage implements IServerDAIPackage {

    private final int assetId;
    private final List<AbstractAd> ads = new ArrayList<>();
    /** The provider the package came from, and whether it was built for ads already played. */
    private final AssetAdProvider provider;
    private final boolean played;

    /**
     * Reads every row of the cursor; the cursor is not closed here.
     */
    public ServerDaiPackage(int assetId, Cursor c, AssetAdProvider provider, boolean played) {
        this.assetId = assetId;
        this.provider = provider;
        this.played = played;
        for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
            ads.add(new AbstractAd(c));
        }
    }

    public int getAssetId() {
        return assetId;
    }

    /** The ads in start time order. */
    public List<AbstractAd> getAds() {
        return Collections.unmodifiableList(ads);
    }
}
