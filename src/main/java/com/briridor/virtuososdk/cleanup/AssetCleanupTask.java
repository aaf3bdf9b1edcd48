package com.briridor.virtuososdk.cleanup;

import android.net.Uri;
import android.text.TextUtils;

import app.clock.Logger;
import app.clock.StorageManager;

import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.database.impl.provider.DendColumns;
import com.briridor.virtuososdk.database.impl.provider.DremovedColumns;
import com.briridor.virtuososdk.database.impl.provider.ManifestColumns;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;

import java.io.File;

/**
 * <p>Task that will clear all assets in the database for the provided client id, remove all
 * licenses and clear the cache folder. Dend and d_removed entries are only cleared for a switch
 * or when requested.
 * </p>
 */
public class AssetCleanupTask extends BaseCleanupTask {

    final boolean isSwitch;
    /**
     * The flag only controls the dend and d_removed deletion. The cache folder is cleared on every
     * run.
     */
    final boolean clearCache;
    final EngSettings settings;

    /**
     * Constructor.
     * @param isSwitch switch flag selecting the switch delete of assets
     * @param clearCache Flag indicating whether dend and d_removed entries should also be cleared
     * @param settings Current EngSettings object
     */
    public AssetCleanupTask(boolean isSwitch, boolean clearCache, EngSettings settings) {
        this.isSwitch = isSwitch; this.clearCache = clearCache; this.settings = settings;
    }

    /**
     * A null listFiles result, meaning the path is not a readable directory, ends the call.
     * Children are removed before their directory, because a non-empty directory cannot be
     * deleted. Failures are logged and the loop carries on.
     */
    private void deleteRecursively(File path) {
        File[] files = path.listFiles();
        if (files == null)
            return;
        boolean deleted;
        for (int i = 0; i < files.length; i++) {
            String sPath = files[i].getPath();
            if (files[i].isDirectory())
                deleteRecursively(files[i]);
            deleted = files[i].delete();
            if (deleted == false)
                Logger.error("File deletion failed for: " + sPath);
            else
            {
                if (Logger.isLoggable(4))
                    Logger.info( "File deletion succeeded for: " + sPath);
            }
        }
    }

    @Override
    public void execute() {

        // Remove asset records records
        Uri uri = Uri.parse("content://" + name + (isSwitch?"/assets/switch_delete":"/assets/delete"));
        int count = context.getContentResolver().delete(uri, null, null);

        if (Logger.isLoggable(3))
            Logger.debug("Removed assets from db: " + count);

        // Remove root manifest records
        uri = ManifestColumns.buildManifestUri(name);
        count = context.getContentResolver().delete(uri, null, null);

        if (Logger.isLoggable(3))
            Logger.debug("Removed root records from db: " + count);

        // remove all licenses
        ILicenseManager manager = LicenseManager.resolveLicenseManager(context);
        // Keys are removed after the asset rows, whatever the result of the deletes.
        manager.removeAllKeys(context);

        // Clear the dend and d_removed entries
        if (isSwitch || clearCache) {
            uri = DendColumns.buildDendUri(name);
            context.getContentResolver().delete(uri,null,null);

            uri = DremovedColumns.buildRemovedUri(name);
            context.getContentResolver().delete(uri,null,null);
        }
        // Clear the cache folder
        EngSettings engSettings = settings;

        String path = StorageManager.INSTANCE.getCachePath(context, engSettings.getProfile(), engSettings.isAutoDownload());
        // The cache folder itself is kept and only its contents are deleted. A missing folder is
        // logged as an error.
        if (!TextUtils.isEmpty(path)) {
            File folder = new File(path);
            if (folder.exists() == false)
                Logger.error("File deletion failed for: " + path);
            else if (folder.isDirectory() == false)
                Logger.error("Not the root directory: " + path);
            else
                deleteRecursively(folder);
        }
    }
}
