package com.briridor.virtuososdk.ads.refresh;

import android.content.Context;

import com.briridor.virtuososdk.ads.breaks.AdBreakProcessor;
import com.briridor.virtuososdk.client.ISegmentedAsset;

/**
 * After the asset's segments were reset, marks again the segments inside the record's ad breaks.
 */
public class AdSegmentReplacer {

    public void replaceAds(AdRefreshRecord record, ISegmentedAsset asset, Context context) {
        new AdBreakProcessor().apply(record, asset, context);
    }
}
