package com.briridor.virtuososdk.ads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.briridor.virtuososdk.database.impl.provider.AdTrackingColumns;
import com.briridor.virtuososdk.database.impl.provider.ImpressionColumns;
import com.briridor.virtuososdk.database.impl.provider.VastAdColumns;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.clock.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * One impression ping to send: a row of the adimpression table (impType, impId, senttime, url).
 * An impression stays stored until it is delivered, so the impressions worker can retry the ones
 * that failed.
 */
public class AdImpression {

    /** impType of the impression of a client-side (VAST) ad. */
    public static final int TYPE_CLIENT_AD = 1;

    private final ContentResolver resolver;
    private final String authority;
    private int rowId = -1;
    private int type;
    private String impressionId;
    private long sentTime;
    private String url;

    /**
     * The impression of the ad whose vastad row id is adId, played in the asset assetId. Its url is
     * the ad's impression tracking url (adtracking row of type 1). The impression is stored at once.
     */
    public AdImpression(int assetId, int adId, ContentResolver resolver, String authority) {
        this.resolver = resolver;
        this.authority = authority;
        this.type = TYPE_CLIENT_AD;
        this.impressionId = Integer.toString(adId);
        this.url = findImpressionUrl(adId);
        if (Logger.isLoggable(3)) {
            Logger.debug("Ad impression for asset " + assetId + ", ad " + adId + ": " + url);
        }
        store();
    }

    private AdImpression(Cursor c, ContentResolver resolver, String authority) {
        this.resolver = resolver;
        this.authority = authority;
        rowId = c.getInt(c.getColumnIndex("_id"));
        type = c.getInt(c.getColumnIndex("impType"));
        impressionId = c.getString(c.getColumnIndex("impId"));
        sentTime = c.getLong(c.getColumnIndex("senttime"));
        url = c.getString(c.getColumnIndex("url"));
    }

    /**
     * All stored impressions not yet delivered.
     */
    public static List<AdImpression> loadAll() {
        Context context = CommonUtil.getAppContext();
        ContentResolver resolver = context.getContentResolver();
        String authority = CommonUtil.getClientPackage(context);
        List<AdImpression> result = new ArrayList<>();
        Cursor c = null;
        try {
            c = resolver.query(ImpressionColumns.ImpressionUris.getContentUri(authority), ImpressionColumns.columns, null, null, "_id ASC");
            if (c != null) {
                for (boolean b = c.moveToFirst(); b; b = c.moveToNext()) {
                    result.add(new AdImpression(c, resolver, authority));
                }
            }
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        return result;
    }

    private String findImpressionUrl(int adId) {
        String adKey = null;
        Cursor c = null;
        try {
            c = resolver.query(ContentUris.withAppendedId(VastAdColumns.VastAdUris.getContentUri(authority), adId), new String[]{"adid"}, null, null, null);
            if (c != null && c.moveToFirst())
                adKey = c.getString(0);
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        if (adKey == null)
            return null;
        try {
            c = resolver.query(AdTrackingColumns.AdTrackingUris.getContentUri(authority), new String[]{"url"}, "adid=? AND type=?", new String[]{adKey, Integer.toString(1)}, "_id ASC");
            if (c != null && c.moveToFirst())
                return c.getString(0);
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        return null;
    }

    private void store() {
        ContentValues values = new ContentValues();
        values.put("impType", type);
        values.put("impId", impressionId);
        values.put("senttime", sentTime);
        values.put("url", url);
        Uri uri = resolver.insert(ImpressionColumns.ImpressionUris.getContentUri(authority), values);
        if (uri != null)
            rowId = (int) ContentUris.parseId(uri);
    }

    /** Delivered (or not to be retried): the stored row goes. */
    public void markDelivered() {
        if (rowId > 0)
            resolver.delete(ContentUris.withAppendedId(ImpressionColumns.ImpressionUris.getContentUri(authority), rowId), null, null);
        rowId = -1;
    }

    /** Not delivered: the row stays for a later flush, stamped with the time of this attempt. */
    public void markFailed() {
        sentTime = System.currentTimeMillis();
        if (rowId > 0) {
            ContentValues values = new ContentValues();
            values.put("senttime", sentTime);
            resolver.update(ContentUris.withAppendedId(ImpressionColumns.ImpressionUris.getContentUri(authority), rowId), values, null, null);
        }
    }

    public String getUrl() {
        return url;
    }

    public int getType() {
        return type;
    }

    /** The id of the ad the impression is for. */
    public String getId() {
        return impressionId;
    }
}
