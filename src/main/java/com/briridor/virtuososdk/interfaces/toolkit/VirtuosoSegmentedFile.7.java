package com.briridor.virtuososdk.interfaces.toolkit;

import app.core.SdkCore;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;

// Leftover of the split VirtuosoSegmentedFile, not built: its members are in VirtuosoSegmentedFile.java
// except this FragDescriptor variant (position, rawParentId, boolean fastplay, no encrypted2 or rawParent;
// callers use the other shape) and assetManager typed SdkCore, a type that exists nowhere
// (SdkHolder.getCore() returns the PushSessionState the built class keeps).
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {

    SdkCore assetManager;

	/**
     * Descriptor for fragment information.
     */
    private static class FragDescriptor 
    {
        
        String url;
        String encMethod;
        String encData;
        String rawTag;
        String rawData;
        String fileSubtype;
        String rawAttribs;

        long duration;
        int fileType;
        int rawId;
        int rawParentId;
        
        boolean raw = false;
        boolean encrypted = false;
        boolean fastplay = false;

        int count = 0;
        long expectedSize = -1;

        int sequence = 0;
        int position = 0;
    }

}
