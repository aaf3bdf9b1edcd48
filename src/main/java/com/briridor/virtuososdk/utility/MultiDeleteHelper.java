package com.briridor.virtuososdk.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Internal Helper class for multidelete operations
 */
public class MultiDeleteHelper {

    /**
     * These names are the persisted preference file and key. Renaming either loses track of
     * multideletes already in progress.
     */
    public static String prefFileName = "mutlidete_pref_file";
    public static String uuidKeysKey = "multidelete_uuid_keys";

    /**
     * Used to determine if we can safely delete an asset from a multidelete operation. 
     * @param context sdk context
     * @param assetId asset id of asset to delete
     * @return result of this operation 
     */
    @SuppressLint("ApplySharedPref")
    public static MultiDeleteResult resolveMultiDelete(Context context, String assetId) {
        //** This method checks if we're currently in the process of resolving one or more multideletes.  If so, 
        //** it removes the asset from the list of pending removals.
        SharedPreferences prefs = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        //** see if we're working on any multideletes
        Set<String> activeUUIDs = prefs.getStringSet(uuidKeysKey, new HashSet<String>());
        // Layout: uuidKeysKey holds the set of active multidelete UUIDs, and each UUID has its own
        // set of asset ids under "MD_" + uuid. An empty or absent active set means nothing is
        // pending.
        if (activeUUIDs.isEmpty()) {
            //we are not in the process of removing multi deleted items. 
            return MultiDeleteResult.noPendingMultiDeletes();
        } else {
            // one or more multideletes are in progress
            HashSet<String> updatedUUIDs = new HashSet<>(activeUUIDs);
            // Only the first UUID whose list holds the asset is updated. If an asset is listed
            // under several UUIDs, the others still hold it for later calls.
            for(String uuid : activeUUIDs) { 
                Set<String> deleteContainer = prefs.getStringSet("MD_" + uuid, new HashSet<String>());                        
                if (deleteContainer.contains(assetId)) {
                    //this is in the delete list so see if we need to complete the multidelete or just
                    //update the delete list
                    if (deleteContainer.size() == 1) {
                        //this is the last entry, so remove this UUID
                        updatedUUIDs.remove(uuid);
                        // The last asset removes the UUID's list and its entry in the active set
                        // in one synchronous commit. The active set therefore never names a UUID
                        // whose list was already dropped.
                        prefs.edit().remove("MD_" + uuid).putStringSet(uuidKeysKey, updatedUUIDs).commit();
                        return MultiDeleteResult.multiDeleteComplete(uuid); 
                    } else {
                        //remove the asset, this is done directly into container, don't use updated UUID version
                        HashSet<String> updatedContainer = new HashSet<String>(deleteContainer);
                        updatedContainer.remove(assetId);
                        prefs.edit().putStringSet("MD_" + uuid, updatedContainer).commit();
                        // Example: list {a,b,c}, deleting b stores {a,c} and returns
                        // ASSET_ID_FOUND with count 2.
                        return MultiDeleteResult.assetFound(updatedContainer.size(), uuid); 
                    }
                }
            }
        }
        // Reached when multideletes are active but none of them lists this asset.
        return MultiDeleteResult.notMultiDelete(assetId);
    }


    public enum Status {
        NO_PENDING_MULTIDELETES,
        ASSET_ID_NOT_MULTIDELETE,
        ASSET_ID_FOUND,
        MULTIDELETE_COMPLETE
    }

    /**
     * Holder class for result of multidelete
     */
    public static class MultiDeleteResult {
        /**
         * Multi delete status
         */
        public final Status status;

        /**
         * In the case of {@link Status#ASSET_ID_FOUND} and {@link Status#MULTIDELETE_COMPLETE} this holds 
         * the multidelete uuid, in the case of {@link Status#ASSET_ID_NOT_MULTIDELETE} the asset id passed in 
         * to {@link MultiDeleteHelper#resolveMultiDelete(Context, String)}.  
         */
        public final String assetId;

        /**
         * Count of assets still listed in the multidelete after this operation
         */
        public final int remainingMultiDeleteAssets;

        /**
         * Helper constructor to make life easier
         */
        private MultiDeleteResult(Status status, int remainingMultiDeleteAssets, final String assetId) {
            this.status = status;
            this.remainingMultiDeleteAssets = remainingMultiDeleteAssets;
            this.assetId = assetId;
        }

        /**
         * Static helper to make life a tad easier
         * @param count count of remaining assets
         * @param uuid uuid reference
         * @return multi delete result
         */
        public static MultiDeleteResult assetFound(int count, String uuid) {
            return new MultiDeleteResult(Status.ASSET_ID_FOUND, count, uuid);
        }

        /**
         * Static helper to make life a tad easier
         * @param uuid uuid reference
         * @return multi delete result
         */
        public static MultiDeleteResult multiDeleteComplete(String uuid) {
            return new MultiDeleteResult(Status.MULTIDELETE_COMPLETE, 0, uuid);
        }

        /**
         * Static helper to make life a tad easier
         * @return multi delete result
         */
        public static MultiDeleteResult noPendingMultiDeletes() {
            return new MultiDeleteResult(Status.NO_PENDING_MULTIDELETES, 0, null);
        }

        /**
         * Static helper to make life a tad easier
         * @return multi delete result
         */
        public static MultiDeleteResult notMultiDelete(String assetId) {
            return new MultiDeleteResult(Status.ASSET_ID_NOT_MULTIDELETE, 0, assetId);
        }
    }
}
