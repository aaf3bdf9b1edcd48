package com.briridor.virtuososdk.ads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.briridor.virtuososdk.database.impl.provider.VastAdColumns;
import com.briridor.virtuososdk.di.SdkHolder;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.clock.Logger;
import app.dash.XmlHelper;

/**
 * One row of the vastad table: an ad stored for an asset (assetid), with the ad break it plays in
 * and its refresh and modify times. Subclasses add their own columns and child rows.
 */
public class AbstractAd {

    /** Resolver and provider authority of the client package. */
    protected ContentResolver resolver;
    protected String authority;

    /** The row id (_id); -1 until the row is stored. */
    protected int rowId = -1;
    /** The ad id (adid). */
    protected String id;
    /** The database id of the asset the ad belongs to (assetid). */
    protected int priority;
    protected int sequence;
    protected String adSystem;
    protected String adTitle;
    protected String description;
    /** The url of the document the ad was loaded from (url). */
    protected String tag;
    protected long modifyTime;
    protected long refreshTime;
    protected long startTime;
    protected long duration;
    protected boolean inactive;
    /** True until the row is known to exist. */
    protected boolean needsInsert = true;
    protected AdBreak adBreak;
    protected String templateUrl;
    protected XmlHelper xmlHelper;

    protected AbstractAd() {
        Context context = CommonUtil.getAppContext();
        resolver = context.getContentResolver();
        authority = CommonUtil.getClientPackage(context);
    }

    /**
     * Builds the ad from the current row of a cursor over the vastad table.
     */
    public AbstractAd(Cursor c) {
        this();
        loadFromCursor(c);
    }

    protected void loadFromCursor(Cursor c) {
        rowId = c.getInt(c.getColumnIndex("_id"));
        id = c.getString(c.getColumnIndex("adid"));
        priority = c.getInt(c.getColumnIndex("assetid"));
        sequence = c.getInt(c.getColumnIndex("seq"));
        adSystem = c.getString(c.getColumnIndex("adsystem"));
        modifyTime = c.getLong(c.getColumnIndex("modifyTime"));
        refreshTime = c.getLong(c.getColumnIndex("refreshTime"));
        adTitle = c.getString(c.getColumnIndex("title"));
        description = c.getString(c.getColumnIndex("descript"));
        tag = c.getString(c.getColumnIndex("url"));
        startTime = c.getLong(c.getColumnIndex("startTime"));
        duration = c.getLong(c.getColumnIndex("duration"));
        inactive = c.getInt(c.getColumnIndex("inactive")) == 1;
        adBreak = new AdBreak();
        adBreak.setTimeOffset(c.getString(c.getColumnIndex("timeOffset")));
        adBreak.setBreakType(c.getString(c.getColumnIndex("breakType")));
        adBreak.setBreakId(c.getString(c.getColumnIndex("breakId")));
        adBreak.setRepeatAfter(c.getString(c.getColumnIndex("repeatAfter")));
        adBreak.setAdSourceId(c.getString(c.getColumnIndex("sourceId")));
        adBreak.setAllowMultipleAds(c.getInt(c.getColumnIndex("allowMulti")) == 1);
        adBreak.setFollowRedirects(c.getInt(c.getColumnIndex("followRedirects")) == 1);
        adBreak.setTrackingEvents(c.getString(c.getColumnIndex("vmapTracking")));
        needsInsert = false;
    }

    /**
     * The stored columns, without _id.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("adid", id);
        values.put("assetid", priority);
        values.put("seq", sequence);
        values.put("adsystem", adSystem);
        values.put("modifyTime", modifyTime);
        values.put("refreshTime", refreshTime);
        values.put("title", adTitle);
        values.put("descript", description);
        values.put("url", tag);
        values.put("startTime", startTime);
        values.put("duration", duration);
        values.put("inactive", inactive ? 1 : 0);
        if (adBreak != null) {
            values.put("timeOffset", adBreak.getTimeOffset());
            values.put("breakType", adBreak.getBreakType());
            values.put("breakId", adBreak.getBreakId());
            values.put("repeatAfter", adBreak.getRepeatAfter());
            values.put("sourceId", adBreak.getAdSource());
            values.put("allowMulti", adBreak.isAllowMultipleAds() ? 1 : 0);
            values.put("followRedirects", adBreak.isFollowRedirects() ? 1 : 0);
            values.put("vmapTracking", adBreak.getTrackingEventsJson());
        }
        return values;
    }

    /**
     * Inserts the row when it is new, otherwise updates it by its row id.
     */
    public void save() {
        if (needsInsert || rowId < 0) {
            android.net.Uri uri = resolver.insert(VastAdColumns.VastAdUris.getContentUri(authority), toContentValues());
            if (uri != null) {
                rowId = (int) ContentUris.parseId(uri);
                needsInsert = false;
            }
        } else {
            int updated = resolver.update(ContentUris.withAppendedId(VastAdColumns.VastAdUris.getContentUri(authority), rowId), toContentValues(), null, null);
            if (updated <= 0) {
                Logger.warn("Could not update ad " + id);
            }
        }
    }

    /** The row id, or -1 when not stored. */
    public int getId() {
        return rowId;
    }

    public void setId(int rowId) {
        this.rowId = rowId;
    }

    public String getAdId() {
        return id;
    }

    public AdBreak getAdBreak() {
        return adBreak;
    }

    public void setAdBreak(AdBreak adBreak) {
        this.adBreak = adBreak;
    }

    /** The id of the ad's break, or null when it has none. */
    public String getBreakId() {
        return adBreak != null ? adBreak.getBreakId() : null;
    }

    /** The start time of the ad's break (startTime column). */
    public long getAdBreakId() {
        return startTime;
    }

    public void setNeedsInsert(boolean needsInsert) {
        this.needsInsert = needsInsert;
    }

    /** Stamps the row with the current time. */
    public void refreshModifyTime() {
        modifyTime = new SdkHolder().getCore().getTime();
    }


    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setInactive(boolean inactive) {
        this.inactive = inactive;
    }

    public long getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(long refreshTime) {
        this.refreshTime = refreshTime;
    }

    protected XmlHelper getXmlHelper() {
        return XmlHelper.INSTANCE;
    }
}
