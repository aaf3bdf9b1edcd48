/*
 * Resolves storage folders for media and cache, and holds the keystore root path that initStorage
 * sets. getMediaPath and getCachePath go through resolveRootDir, which checks MediaStorage mount
 * and write state, then resolveExternalDir, which builds the folder path. They return "" when the
 * folder cannot be resolved or does not exist yet; neither creates it.
 */
package app.clock

import android.content.Context
import android.text.TextUtils
import app.media.MediaStorage
import java.io.File

internal object StorageManager {
    enum class StorageStatus {
        SUCCESS,
        FILE_SYSTEM_UNAVAILABLE,
        ROOT_DIRECTORY_UNAVAILABLE,
        ROOT_CREATION_FAILED,
    }

    /**
     * Null until initStorage succeeds; it then holds the keystore subfolder path.
     */
    var rootPath: String? = null

    private fun resolveRootDir(
        context: Context?,
        path: String?,
        useAbsolute: Boolean,
        segment: String?,
    ): File? {
        // In absolute mode the path is passed to MediaStorage before refresh, so the mount and
        // write checks apply to it.
        if (useAbsolute) {
            MediaStorage.setPath(path)
        }

        MediaStorage.refresh()
        if (!MediaStorage.isMounted()) {
            Logger.v("Issue Retrieving ROOT path . media not mounted. ")
            return null
        }
        if (!MediaStorage.isWritable()) {
            Logger.v("Issue Retrieving ROOT path . media not writable. ")
            return null
        }
        Logger.d("Storage is okay")
        return resolveExternalDir(context, path, useAbsolute, segment)
    }

    private fun resolveExternalDir(
        context: Context?,
        path: String?,
        useAbsolute: Boolean,
        segment: String?,
    ): File? {
        val externalDir: File?
        val builder = StringBuilder()
        // In absolute mode a non-empty path is used; otherwise the context's external files
        // directory is used. Either way a null directory makes the result null.
        if (useAbsolute) {
            if (!TextUtils.isEmpty(path)) {
                val formatted = if (path!!.endsWith("/")) {
                    path
                } else {
                    "$path/"
                }
                externalDir = File(formatted)
            } else {
                Logger.e("getExternalPath set for absolute path but is null")
                externalDir = null
            }
        } else if (context != null) {
            Logger.d("Trying to use external cache")
            try {
                externalDir = context.getExternalFilesDir(null)
                if (externalDir == null) {
                    Logger.d("getExternalFilesDir no access to root..")
                    return null
                }
            } catch (e: Throwable) {
                Logger.e("getExternalFilesDir no access to root..", e)
                return null
            }
        } else {
            Logger.e("getExternalPath: context is null")
            externalDir = null
        }

        if (externalDir == null) {
            Logger.d("External Storage not available will return null")
            return null
        }

        // Example: base "/data/x" with segment "virtuoso/media" gives "/data/x/virtuoso/media/".
        builder.append(externalDir.absolutePath + "/")
        if (segment != null) {
            builder.append("$segment/")
        }
        val finalPath = builder.toString()
        Logger.d("Attempt to use path $finalPath")
        return File(finalPath)
    }

    @JvmStatic
    fun ensureDirectory(dir: File?): Boolean {
        if (dir == null) {
            return false
        }
        var success = dir.exists()
        if (!success && ensureDirectory(dir.parentFile)) {
            success = dir.mkdir()
        }
        return success
    }

    fun onRootReady(rootPath: String?) {}
    /**
     * "" signals an unusable folder; callers must check for it before using the path.
     */
    fun getMediaPath(context: Context, settingsPath: String, useAbsolute: Boolean): String {
        val dir = resolveRootDir(context, settingsPath, useAbsolute, "virtuoso/media/admedia")
        return if (dir != null && dir.exists()) {
            dir.absolutePath
        } else {
            ""
        }
    }

    fun getCachePath(context: Context, settingsPath: String, useAbsolute: Boolean): String {
        val dir = resolveRootDir(context, settingsPath, useAbsolute, "virtuoso/media")
        return if (dir != null && dir.exists()) {
            dir.absolutePath
        } else {
            ""
        }
    }
}
