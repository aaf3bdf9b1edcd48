/*
 * Prunes ad data through a content resolver in two passes over the same authority. The first pass
 * groups vast ad ids by asset id, keeps the groups whose asset is still usable, and deletes every
 * ad left in the other groups. The second pass collects the media file ids that creatives
 * reference, then deletes each ad video whose id is not among them, file first and row second. One
 * cursor variable is reused across both passes, so each pass closes it before reassigning it.
 */
package com.briridor.virtuososdk.ads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.text.TextUtils;

import app.clock.Logger;

import com.briridor.virtuososdk.database.impl.provider.AdVideoColumns;
import com.briridor.virtuososdk.database.impl.provider.AssetContract;
import com.briridor.virtuososdk.database.impl.provider.CreativeColumns;
import com.briridor.virtuososdk.database.impl.provider.VastAdColumns;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * This class removes vast ad records that are no longer held by their assets,
 * and ad videos that are no longer referenced by any creative.
 */
public class AdExpiryCleaner {

    /**
     * Receives the query and delete calls for the vast ad, asset, creative and ad video tables.
     */
    private ContentResolver resolver;
    /**
     * Every content URI in this class is built from this authority.
     */
    private String authority;

    public AdExpiryCleaner(ContentResolver resolver, String authority) {
        this.resolver = resolver;
        this.authority = authority;
    }

    /**
     * Projection for the asset query; its column indices are looked up by name after the first row
     * is reached.
     */
    private static final String[] assetColumns = new String[] {
            "_id",
            "contentState",
            "errorType"
    };


    /**
     * Removes vast ad records not held by an ad supported asset, then removes
     * ad videos (rows and files) whose id is not referenced by any creative.
     */
    public void purgeExpired() {
        // Vast ads are grouped by asset id. An asset that is in content state 0
        // without error type 11 or 14 keeps its ads; all other grouped ads are deleted.


        int adid;
        int assetid;
        int mediafileid;
        String urlPath;
        // Tells whether the current cursor is on a row; each loop reuses it as its loop condition.
        boolean valid;

        Cursor c = null;
        try
        {
            c = resolver.query(VastAdColumns.VastAdUris.getContentUri(authority), VastAdColumns.columns, null, null, null);

            // Maps each asset id to the ids of its vast ads. For example, rows (ad 1, asset 5),
            // (ad 2, asset 5) and (ad 3, asset 7) give {5: [1, 2], 7: [3]}.
            androidx.collection.ArrayMap<Integer, ArrayList<Integer>> vastAdRef = new androidx.collection.ArrayMap<>();
            // When there are no vast ad rows, the asset pass is skipped and only the ad video pass
            // runs.
            if (c!=null && c.getCount()>0) {
                int adIdIdx = c.getColumnIndex("_id");
                int assetIdIdx = c.getColumnIndex("assetid");
                for (valid = c.moveToFirst(); valid; valid = c.moveToNext()) {
                    adid = c.getInt(adIdIdx);
                    assetid = c.getInt(assetIdIdx);
                    ArrayList<Integer> assetids = vastAdRef.get(assetid);
                    // The first ad seen for an asset starts a new list; the put below stores it in
                    // the map.
                    if (assetids == null) {
                        assetids = new ArrayList<>();
                    }
                    assetids.add(adid);
                    vastAdRef.put(assetid, assetids);
                }
                // Closes the vast ad cursor now and nulls it, so no later close or reuse touches
                // it.
                if (c!=null && !c.isClosed()) {
                    c.close();
                }
                c =null;

                Cursor l = null;
                try {
                    l = resolver.query(AssetContract.AssetContentContract.contentUri(authority), assetColumns, "adSupport>0", null, null);

                    // The indices stay 0 unless the asset cursor has a first row, and they are
                    // read only in that case.
                    int _idIdx = 0;
                    int stateIdx = 0;
                    int errorTypeIdx = 0;

                    valid = (l !=null && l.moveToFirst());
                    if (valid) {
                        _idIdx = l.getColumnIndex("_id");
                        stateIdx = l.getColumnIndex("contentState");
                        errorTypeIdx = l.getColumnIndex("errorType");
                    }
                    while (valid)
                    {
                        assetid = l.getInt(_idIdx);
                        // Only assets that own grouped ads matter. Groups whose asset is missing
                        // from this adSupport>0 result are never removed, so their ads are deleted
                        // below.
                        if (vastAdRef.containsKey(assetid))
                        {
                            int errpr = l.getInt(errorTypeIdx);

                            // Content state 0, with an error type other than 11 or 14, keeps the
                            // asset's ads. In the example, asset 5 in state 0 with error type 0 is
                            // removed from the map, while asset 7 in state 1 stays, and ad 3 is
                            // deleted.
                            if (l.getInt(stateIdx) == 0 && errpr != 11 && errpr != 14)
                            {
                                vastAdRef.remove(Integer.valueOf(assetid));
                            }
                        }
                        valid = l.moveToNext();
                    }

                    if (vastAdRef.size()>0)
                    {
                        for (ArrayList<Integer> ids : vastAdRef.values())
                        {
                            for (Integer id : ids)
                            {
                                // Each ad is deleted on its own URI, with the id appended to the
                                // vast ad URI.
                                int deleted = resolver.delete(ContentUris.withAppendedId(VastAdColumns.VastAdUris.getContentUri(authority), id), null, null);
                                // Each delete should remove exactly one row. Any other count is
                                // only logged, and the loop continues.
                                if (deleted!=1)
                                {
                                    Logger.error("Deleted " + deleted + " rows in ad expiry checks");
                                }
                            }
                        }
                    }

                } finally {
                    if (l!=null)
                    {
                        if (!l.isClosed())
                        {
                            l.close();
                        }
                    }
                    if (c!=null)
                    {
                        if (!c.isClosed())
                        {
                            c.close();
                        }
                    }
                }
            }

            // Holds the media file ids that at least one creative references; the set ignores
            // duplicates.
            HashSet<Integer> mediafileids = new HashSet<>();
            Cursor creatives = null;
            try {
                creatives = resolver.query(CreativeColumns.CreativeContract.getContentUri(authority), new String[] {"mfid"}, null, null, null);

                valid = (creatives!=null && creatives.moveToFirst());

                while (valid) {
                    // Column 0 is mfid, the only column in the projection.
                    mediafileid = creatives.getInt(0);
                    mediafileids.add(mediafileid);
                    valid = creatives.moveToNext();
                }

                // Reached with c still open when the vast ad query returned a cursor with no rows.
                // Closing it here keeps that cursor from leaking when c is reassigned.
                if (c!=null && !c.isClosed()) {
                    c.close();
                }
                c = resolver.query(AdVideoColumns.AdVideoUris.getContentUri(authority), AdVideoColumns.columns, null, null, null);

                valid = (c!=null && c.moveToFirst());
                int mediafileidIdx = 0;
                int videoPathIdx = 0;
                if (valid)
                {
                    // An ad video's _id is compared with the creatives' mfid values.
                    mediafileidIdx = c.getColumnIndex("_id");
                    videoPathIdx = c.getColumnIndex("filePath");
                }
                while (valid)
                {
                    mediafileid = c.getInt(mediafileidIdx);

                    if (!mediafileids.contains(mediafileid))
                    {
                        urlPath = c.getString(videoPathIdx);
                        // The file path is read from the row before the row is deleted.
                        deleteFile(urlPath);

                        resolver.delete(ContentUris.withAppendedId(AdVideoColumns.AdVideoUris.getContentUri(authority), mediafileid), null, null);
                    }
                    valid = c.moveToNext();
                }

            } finally {
                if (c!=null)
                {
                    if (!c.isClosed())
                    {
                        c.close();
                    }
                }
                if (creatives!=null)
                {
                    if (!creatives.isClosed())
                    {
                        creatives.close();
                    }
                }
            }

        } finally {
            // Closes c when an exception escapes before the inner try blocks take over, for
            // example while the vast ad rows are being grouped.
            if (c!=null)
            {
                if (!c.isClosed())
                {
                    c.close();
                }
            }
        }
    }

    /**
     * Recursively deletes all files and directories in a given directory
     * @param parentDir The parent directory to recurse and delete files and subdirectories
     */
    private void deleteRecursively(File parentDir) {
        // listFiles returns null when parentDir is not a directory or cannot be read, so nothing
        // is deleted.
        File[] files = parentDir.listFiles();
        if (files == null) {
            return;
        }

        for (int i = 0; i < files.length; i++) {
            String externalFile = files[i].getPath();

            // A subdirectory is emptied first, because File.delete fails on a directory that still
            // has entries.
            if (files[i].isDirectory()) {
                deleteRecursively(files[i]);
            }
            if (!files[i].delete()) {
                Logger.error("File deletion failed for: " + externalFile);
            } else {
                if (Logger.isLoggable(4)) {
                    Logger.info("File deletion succeeded for: " + externalFile);
                }
            }
        }
    }

    /**
     * Deletes the file or directory at the path specified
     * @param path the path specified of the file to delete
     */
    private void deleteFile(String path) {
        // Null or empty paths are ignored.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        File f = new File(path);
        if (!f.canWrite()) {
            Logger.error("File deletion failed for: " + path + " not writable");
        }

        if ("/".equalsIgnoreCase (path)) {
            Logger.error("File deletion failed for: " + path + " cannot delete root");
        }

        // A directory is emptied first, so the delete below can remove it.
        if (f.isDirectory()) {
            deleteRecursively(f);
        }

        if (!f.delete()) {
            Logger.error("File deletion failed for: " + path);
        } else {
            if (Logger.isLoggable(3)) {
                Logger.debug("File deletion succeeded for: " + path);
            }
        }
    }
}
