package com.briridor.virtuososdk.ads.refresh;

import android.content.Context;

import com.briridor.virtuososdk.ads.dai.model.DaiDocument;
import com.briridor.virtuososdk.ads.dai.model.Period;
import com.briridor.virtuososdk.ads.googledai.VirtuosoCuePoint;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import app.clock.Logger;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The ad break document of an asset (the DAI ad definition): the parsed document, the url it was
 * read from, its cue points (milliseconds, from the periods) and the refresh state. Stored as JSON
 * per asset id, under the app context kept from load or the ad break pass.
 */
public class AdRefreshRecord extends DaiDocument {

    private String sourceUrl;
    private String masterUrl;
    private int assetId;
    private boolean updated;
    private long refreshTime;
    private List<VirtuosoCuePoint> cuePoints;
    private List<VirtuosoCuePoint> pendingAds;

    /** The url the ad definition was read from, fetched again on refresh. */
    public String getUrl() { return sourceUrl; }

    public void setUrl(String url) { sourceUrl = url; }

    /** The master manifest named by the ad definition. */
    public String getMasterUrl() { return masterUrl; }

    public int getAssetId() { return assetId; }

    public void setAssetId(int assetId) { this.assetId = assetId; }

    public boolean isUpdated() { return updated; }

    public void setUpdated(boolean updated) { this.updated = updated; }

    public long getRefreshTime() { return refreshTime; }

    public void setRefreshTime(long refreshTime) { this.refreshTime = refreshTime; }

    /** The ad spans, built from the periods on first use. */
    public List<VirtuosoCuePoint> getCuePoints() {
        if (cuePoints == null) {
            cuePoints = new ArrayList<>();
            if (periods != null) {
                for (Period period : periods) {
                    cuePoints.add(new VirtuosoCuePoint((long) (period.start * 1000), (long) (period.duration * 1000)));
                }
            }
        }
        return cuePoints;
    }

    /** The updated ads not yet processed into the download: the pending ads. */
    public List<VirtuosoCuePoint> getAds() { return getPendingAds(); }

    /** Ads not processed yet: the definition's pendingAds, until markProcessed. */
    public List<VirtuosoCuePoint> getPendingAds() {
        return pendingAds != null ? pendingAds : new ArrayList<>();
    }

    public void clearAds() {
        cuePoints = new ArrayList<>();
        pendingAds = new ArrayList<>();
        save();
    }

    public void markProcessed() {
        pendingAds = new ArrayList<>();
        updated = false;
        save();
    }

    /** The app context for the record files, kept from the last load or ad break pass. */
    private static Context appContext;

    public static void setContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    private static JsonAdapter<AdRefreshRecord> adapter() {
        return new Moshi.Builder().build().adapter(AdRefreshRecord.class);
    }

    private static File recordFile(Context context, int assetId) {
        return new File(new File(context.getFilesDir(), "adbreaks"), assetId + ".json");
    }

    /** Writes the record to its asset's file; a failure is only logged. */
    public void save() {
        File file = recordFile(appContext, assetId);
        file.getParentFile().mkdirs();
        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            adapter().toJson(sink, this);
        } catch (IOException ex) {
            if (Logger.isLoggable(4)) {
                Logger.info("Ad record not saved : " + ex.getMessage());
            }
        }
    }

    /** The stored record of an asset, or null when there is none or it cannot be read. */
    public static AdRefreshRecord load(Context context, int assetId) {
        setContext(context);
        File file = recordFile(context, assetId);
        if (!file.exists()) {
            return null;
        }
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            return adapter().fromJson(source);
        } catch (IOException | RuntimeException ex) {
            if (Logger.isLoggable(4)) {
                Logger.info("Ad record not read : " + ex.getMessage());
            }
            return null;
        }
    }
}
