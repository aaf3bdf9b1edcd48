/*
 * Returns a stable id for this install. The id is read from default shared preferences under a
 * fixed key. Only when that key is absent is it built: the Android ID, or a random UUID when the
 * Android ID is empty or equals one fixed value. The built id is then stored, so later calls
 * return the same value.
 */
package app.clock

import android.content.Context
import android.provider.Settings
import androidx.preference.PreferenceManager
import java.util.UUID

internal object DeviceIdProvider {
    private fun createDeviceId(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, "android_id").orEmpty()
        // Both the empty case and the one fixed value fall back to a random UUID, so the stored id
        // is never empty.
        val id = if (androidId.isEmpty() || androidId == "9774d56d682e549c") {
            UUID.randomUUID().toString()
        } else {
            androidId
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        editor.putString("briridor_device_uuid_key", id)

        // commit writes synchronously before returning. The key literal must match the one in
        // loadStoredId, or every call would create a new id.
        editor.commit()
        return id
    }

    private fun loadStoredId(context: Context): String? {
        val key = "briridor_device_uuid_key"
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null)
    }

    fun getDeviceId(context: Context): String {
        return loadStoredId(context) ?: createDeviceId(context)
    }
}
