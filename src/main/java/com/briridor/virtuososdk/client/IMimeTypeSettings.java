package com.briridor.virtuososdk.client;

/**
 * Rules for the MIME types accepted per manifest type and segment type.
 */
public interface IMimeTypeSettings {

    /** Manifest types that rules are given for; ALL applies to every manifest type. */
    enum ManifestType {
        HLS,
        DASH,
        ALL
    }

    /** Segment types that rules are given for. */
    enum SegmentType {
        VIDEO,
        AUDIO,
        TEXT,
        INIT,
        LICENSE,
        IFRAME,
        ANCILLARY
    }
}
