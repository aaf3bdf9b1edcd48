/*
 * Rebuilds AssetParams through subclassed HLS and MPD builders by copying each field of an
 * existing params object into a fresh builder and changing a few. addObservers attaches the given
 * segment and permission observers. copyWithAssetId keeps the source's own observers, passes true
 * to setBackgroundEnabled, and puts the new id into the description while the asset id stays. For
 * any other asset type, both only log a warning and return the argument itself.
 */
package com.briridor.virtuososdk.utility;

import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;

import app.clock.Logger;

import java.util.ArrayList;

public class AssetParamsUtil {

    /**
     * Requires non-null params; for the HLS type they must be an HLSAssetParams, since
     * keepSegments is read through a cast that otherwise throws ClassCastException. The result is
     * whatever the builder's build returns, used in place of the argument.
     */
    public static AssetParams addObservers(AssetParams params, ISegmentedAssetFromParserObserver segmentObserver, IQueue.IQueuedAssetPermissionObserver permissionObserver) {
        switch(params.getAssetType()) {
            case  HLS:
                // Source getters feed setters of other names here: isSkipExisting goes to
                // setBackgroundEnabled and getDrmMode to setPriority, and setEncrypted is true
                // only when getMaxResolution returns 2. copyWithAssetId uses the same pairings, so
                // a change to one branch usually needs the matching change in the other three.
                HlsAssetParamsBuilder hlsAssetBuilder = new HlsAssetParamsBuilder();
                hlsAssetBuilder.setBackgroundEnabled(params.isSkipExisting());
                hlsAssetBuilder.setAssetId(params.getAssetId());
                hlsAssetBuilder.setDescription(params.getDescription());
                hlsAssetBuilder.setAutoDownload(params.isAutoDownload());
                hlsAssetBuilder.setPriority(params.getDrmMode());
                hlsAssetBuilder.setResolutionFilter(params.getResolutionFilter());
                hlsAssetBuilder.setKeepSegments(((HLSAssetBuilder.HLSAssetParams)params).keepSegments);
                hlsAssetBuilder.setUrl(params.getUrl());
                hlsAssetBuilder.setForceRefresh(params.isForceRefresh());
                hlsAssetBuilder.setEncrypted(params.getMaxResolution() == 2);
                hlsAssetBuilder.setSegmentObserver(segmentObserver);
                hlsAssetBuilder.setPermissionObserver(permissionObserver);
                hlsAssetBuilder.setTitle(params.title);
                // A null ancillaryFiles becomes a new empty list, so the builder never receives
                // null; a non-null list is passed by reference.
                hlsAssetBuilder.setAncillaryFiles(params.ancillaryFiles == null ? new ArrayList<>() : params.ancillaryFiles);
                params = hlsAssetBuilder.build();
                break;
            case MPDASH:
                MpdAssetParamsBuilder mpdAssetBuilder = new MpdAssetParamsBuilder();
                mpdAssetBuilder.setBackgroundEnabled(params.isSkipExisting());
                mpdAssetBuilder.setAssetId(params.getAssetId());
                mpdAssetBuilder.setDescription(params.getDescription());
                mpdAssetBuilder.setAutoDownload(params.isAutoDownload());
                mpdAssetBuilder.setPriority(params.getDrmMode());
                // Only the MPD branch sets a period index, taken from getPriority, and it has no
                // keepSegments step.
                mpdAssetBuilder.setPeriodIndex(params.getPriority());
                mpdAssetBuilder.setResolutionFilter(params.getResolutionFilter());
                mpdAssetBuilder.setUrl(params.getUrl());
                mpdAssetBuilder.setForceRefresh(params.isForceRefresh());
                mpdAssetBuilder.setEncrypted(params.getMaxResolution() == 2);
                mpdAssetBuilder.setSegmentObserver(segmentObserver);
                mpdAssetBuilder.setPermissionObserver(permissionObserver);
                mpdAssetBuilder.setTitle(params.title);
                mpdAssetBuilder.setAncillaryFiles(params.ancillaryFiles == null ? new ArrayList<>() : params.ancillaryFiles);
                params = mpdAssetBuilder.build();
                break;
            // Observers are not attached on this path; the caller gets back the same unchanged
            // object.
            default:
                Logger.warn("Could not add observers to asset params of type: " + params.getAssetType());
                break;
        }
        return params;
    }
    
    /**
     * newAssetId goes to setDescription while setAssetId keeps the source's asset id, and
     * observers come from the source's segmentObserver and permissionObserver fields rather than
     * from arguments. The same HLS cast precondition as in addObservers applies.
     */
    public static AssetParams copyWithAssetId(AssetParams params, String newAssetId) {
        switch(params.getAssetType()) {
            case  HLS:
                HlsAssetParamsBuilder hlsAssetBuilder = new HlsAssetParamsBuilder();
                // Always true here, whereas addObservers passes the source's isSkipExisting value.
                hlsAssetBuilder.setBackgroundEnabled(true);
                hlsAssetBuilder.setAssetId(params.getAssetId());
                hlsAssetBuilder.setDescription(newAssetId);
                hlsAssetBuilder.setAutoDownload(params.isAutoDownload());
                hlsAssetBuilder.setPriority(params.getDrmMode());
                hlsAssetBuilder.setResolutionFilter(params.getResolutionFilter());
                hlsAssetBuilder.setKeepSegments(((HLSAssetBuilder.HLSAssetParams)params).keepSegments);
                hlsAssetBuilder.setUrl(params.getUrl());
                hlsAssetBuilder.setForceRefresh(params.isForceRefresh());
                hlsAssetBuilder.setEncrypted(params.getMaxResolution() == 2);
                hlsAssetBuilder.setSegmentObserver(params.segmentObserver);
                hlsAssetBuilder.setPermissionObserver(params.permissionObserver);
                hlsAssetBuilder.setTitle(params.title);
                hlsAssetBuilder.setAncillaryFiles(params.ancillaryFiles == null ? new ArrayList<>() : params.ancillaryFiles);
                params = hlsAssetBuilder.build();
                break;
            case MPDASH:
                MpdAssetParamsBuilder mpdAssetBuilder = new MpdAssetParamsBuilder();
                mpdAssetBuilder.setBackgroundEnabled(true);
                mpdAssetBuilder.setAssetId(params.getAssetId());
                mpdAssetBuilder.setDescription(newAssetId);
                mpdAssetBuilder.setAutoDownload(params.isAutoDownload());
                mpdAssetBuilder.setPriority(params.getDrmMode());
                mpdAssetBuilder.setPeriodIndex(params.getPriority());
                mpdAssetBuilder.setResolutionFilter(params.getResolutionFilter());
                mpdAssetBuilder.setUrl(params.getUrl());
                mpdAssetBuilder.setForceRefresh(params.isForceRefresh());
                mpdAssetBuilder.setEncrypted(params.getMaxResolution() == 2);
                mpdAssetBuilder.setSegmentObserver(params.segmentObserver);
                mpdAssetBuilder.setPermissionObserver(params.permissionObserver);
                mpdAssetBuilder.setTitle(params.title);
                mpdAssetBuilder.setAncillaryFiles(params.ancillaryFiles == null ? new ArrayList<>() : params.ancillaryFiles);
                params = mpdAssetBuilder.build();
                break;
            default:
                Logger.warn("Could not add observers to asset params of type: " + params.getAssetType());
                break;
        }
        return params;
    }
    
    
    
    

    // Use the internal extension to set the skip exists mechanism.
    static class HlsAssetParamsBuilder extends HLSAssetBuilder {
        /**
         * Writes the inherited forceRefresh field directly and returns this builder typed as its
         * parent.
         */
        public HLSAssetBuilder setBackgroundEnabled(boolean enabled) {
            forceRefresh = enabled;
            return this;
        }
    }
    
    /**
     * Same extension for the MPD builder: setBackgroundEnabled writes the inherited forceRefresh
     * field.
     */
    static class MpdAssetParamsBuilder extends MPDAssetBuilder {
        public MPDAssetBuilder setBackgroundEnabled(boolean enabled) {
            forceRefresh = enabled;
            return this;
        }        
    }
}
