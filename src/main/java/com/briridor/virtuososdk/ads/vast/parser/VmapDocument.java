package com.briridor.virtuososdk.ads.vast.parser;

import android.text.TextUtils;

import app.clock.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of VmapParser.parseVmap. A VMAP document fills version and adBreaks, while a plain VAST
 * document fills vastDocument instead.
 */
public class VmapDocument {
    public String version;

    //
    // Set when the parsed document is a plain VAST document rather than a VMAP document.
    //
    public VastDocument vastDocument = null;

    /**
     * Only ad breaks that pass the parser's validation are added.
     */
    public ArrayList<AdBreak> adBreaks = new ArrayList<>();

    protected void setVastDocument(VastDocument v) {
        vastDocument = v;
    }

    public static class VmapTrackingEvent {
        public String event;
        public String url;
    }

    /**
     * defines ad source data
     */
    public static class AdSource {
        /**
         * Represents the unique ID of the ad source
         */
        public String id;
        /**
         * Defines whether this ad source supports a pod of more than one ad
         */
        public boolean allowMultipleAds = true;
        /**
         * Defines whether this ad source supports following redirects
         */
        public boolean followRedirects = true;
        /**
         * URI that resolves to a VAST document
         */
        public String tagUri;
        /**
         * VAST document from the <VASTAdData> element or fetched from the tag URI
         */
        public VastDocument vastDocument;

        /**
         * Set when a CustomAdData element is seen. On its own it satisfies the parser's ad source
         * check.
         */
        public boolean hasCustomAdData;
    }

    /**
     * defines a singular Ad Break (ad opportunity for VMAP)
     */
    public static class AdBreak {
        public String breakId;
        public String breakType;
        public String timeOffset;
        public String repeatAfter;


        /**
         * Created with the break so the parser can fill it in place.
         */
        public AdSource adSource = new AdSource();
        public ArrayList<VmapTrackingEvent>  trackingEvents = new ArrayList<>();

        /**
         * The list is replaced only when the JSON holds a non-empty TrackingEvents array;
         * otherwise the existing events stay. Entries lacking Tracking or event are skipped.
         */
        public void fromJson(String json)
        {
            try {
                JSONObject object = new JSONObject(json);
                JSONArray array = object.optJSONArray("TrackingEvents");
                if (array != null && array.length() > 0)
                {
                    // replace any existing tracking events
                    trackingEvents.clear();
                    for (int i=0; i < array.length(); i++)
                    {
                        // A failure partway through leaves the list cleared and only partly
                        // refilled.
                        JSONObject ev = array.getJSONObject(i);
                        String url = ev.optString("Tracking");
                        String event =ev.optString("event");
                        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(event))
                        {
                            VmapTrackingEvent evt = new VmapTrackingEvent();
                            evt.url = url;
                            evt.event = event;
                            trackingEvents.add(evt);
                        }
                    }
                }
            } catch (JSONException e) {
                Logger.warn("Issue deserialising VMAP tracking events",e);
            }
        }

        /**
         * Writes only the tracking events, under the same keys fromJson reads, so the two
         * round-trip. Returns null if writing fails.
         */
        public String toJson() {
            String json = null;
            try {
                JSONObject object = new JSONObject();
                JSONArray arr = new JSONArray();
                for (VmapTrackingEvent item : trackingEvents)
                {
                    JSONObject o = new JSONObject();
                    o.put("Tracking",item.url);
                    o.put("event",item.event);
                    arr.put(o);
                }
                object.put("TrackingEvents",arr);
                json = object.toString();
            } catch (JSONException e) {
                Logger.warn("Issue serialising VMAP tracking events", e);
            }
            return json;
        }
    }
}
