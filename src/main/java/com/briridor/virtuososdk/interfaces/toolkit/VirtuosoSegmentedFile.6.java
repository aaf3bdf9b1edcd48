package com.briridor.virtuososdk.interfaces.toolkit;

import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;

// Leftover of the split VirtuosoSegmentedFile, not built: its members are in VirtuosoSegmentedFile.java
// except this FragDescriptor variant (isRaw in place of raw; every user of FragDescriptor reads raw).
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {

    private static class FragDescriptor {
        String url;
        long duration;
        boolean encrypted;
        String encMethod;
        String encData;
        String rawTag;
        String rawData;
        int fileType;
        String fileSubtype;
        String rawAttribs;
        int rawParent;
        int rawId;
        boolean encrypted2 = false;
        boolean isRaw = false;
        int fastplay = 0;
        int count = 0;
        long expectedSize = -1;
        int sequence = 0;
    }

}
