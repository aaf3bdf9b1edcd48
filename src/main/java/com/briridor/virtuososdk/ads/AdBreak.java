package com.briridor.virtuososdk.ads;

/**
 * The ad break (VMAP ad opportunity) an ad is played in. Stored with each ad row of the vastad
 * table: timeOffset, breakType, breakId, repeatAfter, sourceId, allowMulti, followRedirects and
 * vmapTracking (the break's tracking events as JSON).
 */
public class AdBreak {
    private String timeOffset;
    private String breakType;
    private String breakId;
    private String repeatAfter;
    private String adSourceId;
    private boolean allowMultipleAds = true;
    private boolean followRedirects = true;
    private String trackingEventsJson;

    public String getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(String timeOffset) {
        this.timeOffset = timeOffset;
    }

    public String getBreakType() {
        return breakType;
    }

    public void setBreakType(String breakType) {
        this.breakType = breakType;
    }

    public String getBreakId() {
        return breakId;
    }

    public void setBreakId(String breakId) {
        this.breakId = breakId;
    }

    public String getRepeatAfter() {
        return repeatAfter;
    }

    public void setRepeatAfter(String repeatAfter) {
        this.repeatAfter = repeatAfter;
    }

    /** The id of the break's ad source. */
    public String getAdSource() {
        return adSourceId;
    }

    public void setAdSourceId(String adSourceId) {
        this.adSourceId = adSourceId;
    }

    public boolean isAllowMultipleAds() {
        return allowMultipleAds;
    }

    public void setAllowMultipleAds(boolean allowMultipleAds) {
        this.allowMultipleAds = allowMultipleAds;
    }

    public boolean isFollowRedirects() {
        return followRedirects;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    /** The tracking events as the JSON that VmapDocument.AdBreak.toJson writes, or null. */
    public String getTrackingEventsJson() {
        return trackingEventsJson;
    }

    public void setTrackingEvents(String json) {
        this.trackingEventsJson = json;
    }
}
