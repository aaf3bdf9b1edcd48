/*
 * Sets up the shared storage folders under the app's external files directory. It creates the root
 * folder and its keystore subfolder, then records the keystore path in StorageManager.rootPath.
 * Each failure returns a distinct StorageStatus, and the path is stored only on SUCCESS.
 */
package app.clock

import android.content.Context
import java.io.File

internal fun initStorage(context: Context): StorageManager.StorageStatus {
    // Any Throwable from the platform call ends setup with FILE_SYSTEM_UNAVAILABLE.
    val externalFiles = try {
        context.getExternalFilesDir(null)
    } catch (t: Throwable) {
        Logger.e("Exception raised initializing common directories : " + t.message)
        return StorageManager.StorageStatus.FILE_SYSTEM_UNAVAILABLE
    }

    if (externalFiles != null) {
        val rootDir = File(externalFiles.getAbsolutePath() + "/briridor_common")
        val keyStoreDir = File(externalFiles.getAbsolutePath() + "/briridor_common/ks")

        // An existing folder skips creation. Otherwise ensureDirectory must succeed, creating
        // missing parents as well.
        if (!rootDir.exists() && !StorageManager.ensureDirectory(rootDir)) {
            Logger.e("Failed to create common root directory: $rootDir")
            return StorageManager.StorageStatus.ROOT_CREATION_FAILED
        }
        StorageManager.onRootReady(rootDir.absolutePath)

        if (!keyStoreDir.exists() && !StorageManager.ensureDirectory(keyStoreDir)) {
            Logger.e("Failed to create keystore root directory: $keyStoreDir")
            return StorageManager.StorageStatus.ROOT_CREATION_FAILED
        }
        // rootPath is set to the keystore subfolder, not the common root.
        StorageManager.rootPath = keyStoreDir.absolutePath
        return StorageManager.StorageStatus.SUCCESS
    }

    Logger.e("External storage directory is null.")
    return StorageManager.StorageStatus.ROOT_DIRECTORY_UNAVAILABLE
}
