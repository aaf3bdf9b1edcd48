package com.briridor.virtuososdk.ads.vast.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Data representation of a VAST Ad
 */
public class VastAd {

    /**
     * Sequence of the ad.
     */
    public int sequence;

    /**
     * Inline ad data, or the wrapper of another VAST document.
     */
    public Inline inLine;
    public Wrapper wrapper;
    public String adSystem;
    public String adId;

    public static class Inline {

        public String adTitle;
        public String description;
        public String advertiser;
        public String survey;
        public String error;
        /**
         * Lists start empty rather than null, so an ad with no creatives or extensions iterates as
         * empty.
         */
        public List<ExtensionAttribute> extensions = new ArrayList<ExtensionAttribute>();
        public List<Creative> creatives = new ArrayList<Creative>();
        public String impression;
        /** Impression elements, each with its optional id and its url. */
        public List<ExtensionAttribute> impressions = new ArrayList<ExtensionAttribute>();
        public String pricing;
        /** Attributes of the Pricing element. */
        public String model;
        public String currency;
        public String viewableImpression;
    }

    public static class Wrapper {

    }

    /**
     * Name/value pair of an ad extension.
     */
    public static class ExtensionAttribute {
        public String name;
        public String value;
        public String id;
        public String url;
    }

    /**
     * A creative of an inline ad. linear, adExtensions and companionList stay null until set.
     */
    public static class Creative {
        public String id;
        public int sequence = 0;
        /**
         * Associated to AdLinear tag
         */
        public Linear linear;
        public AdExtensions nonLinearAds;
        public CompanionList companionAds;
        public String adId;
    }

    /**
     * Creative extensions; currently holds no data.
     */
    public static class AdExtensions {

    }

    public static class Linear {

        /**
         * Kept as raw text, not converted to seconds.
         */
        public String duration;
        /** The duration in seconds. */
        public int durationSec;
        public String skipOffset;

        public VideoClicks videoClicks;

        /**
         * Both lists start empty rather than null.
         */
        public List<MediaFile> mediaFiles = new ArrayList<MediaFile>();
        public List<VastAd.VastTracking> trackings = new ArrayList<VastTracking>();

        /**
         * A media file of a linear creative
         */
        public static class MediaFile {


            public String url;
            public String type;
            public String id;
            public int bitrate;
            public String delivery;
            public int height;
            public int width;
            public boolean scalable = true;
            public String codec;
        }

        /**
         * Class to represent all the different possible video clicks and url
         * associated in case some click is performed by the final user
         */
        public static class VideoClicks {

            public String customClick;
            public String clickThrough;
            public String clickThroughId;

            public List<ClickTracking> clickTrackings = new ArrayList<ClickTracking>();
            public List<ClickThrough> clickThroughs = new ArrayList<ClickThrough>();
            public List<CustomClick> customClicks = new ArrayList<CustomClick>();
        }

        public static class ClickTracking {
            public String url;
        }

        public static class ClickThrough {
            public String url;
        }

        public static class CustomClick {
            public String url;
        }

        /**
         * Index of the selected media file in mediaFiles, or -1 if none is selected.
         */
        public int selectedIndex = -1;

    }

    /**
     * Companions of a creative, each with its own tracking list.
     */
    public static class CompanionList {
        public List<Companion> companions = new ArrayList<Companion>();

        public static class Companion {
            public List<VastAd.VastTracking> trackings = new ArrayList<VastTracking>();
        }
    }

    /**
     * A tracking entry, shared by linear creatives and companions.
     */
    public static class VastTracking {
        public String id;
        public String event;
        public String url;
        public String offset;
    }
}
