/*
 * Reads version details from the app's string and integer resources once per process, choosing
 * debug_ or release_ names by NetworkConfig.isDebug(). The full version string is kept in the
 * static versionName.
 */
package app.info;

import android.content.Context;
import android.content.res.Resources;

import app.clock.NetworkConfig;

import com.briridor.virtuososdk.c_2;
import com.briridor.virtuososdk.d_2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("WeakerAccess")
public final class VersionInfo
{
    public static String versionName;

    /**
     * Set only at the end of load, so a load that throws partway leaves it false and the next call
     * starts over.
     */
    private static boolean initialized = false;

    public static void load(Context context)
    {
        if (initialized)
            return;


        Resources resources = context.getResources();

        // Each lookup falls back to the SDK's own resource when the app defines none.
        int fileResID = resources.getIdentifier(NetworkConfig.isDebug() ? "debug_version" : "release_version", "string", context.getPackageName());
        // getIdentifier returns 0 when no resource has that name and type, which is what the > 0
        // test detects.
        fileResID = fileResID > 0 ? fileResID : d_2.d;
        resources.getString(fileResID);

        fileResID = resources.getIdentifier(NetworkConfig.isDebug() ? "debug_version_code" : "release_version_code", "integer", context.getPackageName());
        fileResID = fileResID > 0 ? fileResID : c_2.a;
        resources.getInteger(fileResID);

        fileResID = resources.getIdentifier(NetworkConfig.isDebug() ? "debug_full_version" : "release_full_version", "string", context.getPackageName());
        fileResID = fileResID > 0 ? fileResID : d_2.c;
        // For a debug build this reads debug_full_version, otherwise release_full_version, or
        // d_2.c when the app does not define that one.
        versionName = resources.getString(fileResID);

        fileResID = resources.getIdentifier(NetworkConfig.isDebug() ? "debug_build_version" : "release_build_version", "string", context.getPackageName());
        fileResID = fileResID > 0 ? fileResID : d_2.a;
        resources.getString(fileResID);

        fileResID = resources.getIdentifier(NetworkConfig.isDebug() ? "debug_build_date" : "release_build_date", "string", context.getPackageName());
        // The build date has no fallback resource; without one, the current date is formatted in
        // the default locale's medium style.
        if (fileResID > 0)
        {
            resources.getString(fileResID);
        }
        else
        {
            DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
            dateFormat.format(new Date(System.currentTimeMillis()));
        }

        fileResID = resources.getIdentifier(NetworkConfig.isDebug() ? "debug_comment" : "release_comment", "string", context.getPackageName());
        fileResID = fileResID > 0 ? fileResID : d_2.b;
        resources.getString(fileResID);

        initialized = true;


    }



}
