/*
 * Builds the content URIs that address VirtuosoWorkManagerInitializer, one for each action path.
 * Every method rebuilds the authority from the application context's package name plus
 * ".VirtuosoWorkManager", the same string the provider registers. It then appends a path that must
 * equal the one given to the provider's UriMatcher. Nothing is cached, so each call parses a new
 * Uri.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.content.Context;
import android.net.Uri;

/**
 * Centralizes the URIs used for WorkManager operations via the content provider.
 */

public final class WorkManagerUris
{
    public static final Uri adProcessUri(final Context context)
    {
        String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
        return Uri.parse("content://" + authority + "/ad_process");
    }

    public static final Uri adReschedUri(final Context context)
    {
        String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
        return Uri.parse("content://" + authority + "/ad_resched");
    }


    /**
     * An update on this URI queues all three deferred report requests.
     */
    public static final Uri backgroundRequestUri(final Context context)
    {
        String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
        return Uri.parse("content://" + authority + "/background_request");
    }

    public static final Uri assetsViewedRequestUri(final Context context)
    {
        String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
        return Uri.parse("content://" + authority + "/assets_viewed_request");
    }

    /**
     * A negative "sync_interval" sent with this URI runs the sync inline instead of scheduling it.
     */
    public static final Uri backplaneSyncUri(final Context context)
    {
        String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
        return Uri.parse("content://" + authority + "/backplane_sync");
    }

    /**
     * With "run_now" the provider sends the report at once; on failure, or without the key, it is
     * deferred.
     */
    public static final Uri downloadEndRequestUri(final Context context)
    {
        String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
        return Uri.parse("content://" + authority + "/download_end_request");
    }

    public static final Uri downloadRemovedRequestUri(final Context context)
    {
        String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
        return Uri.parse("content://" + authority + "/download_removed_request");
    }


    /**
     * An optional "uuid" value asks for a manual refresh of that single id.
     */
    public static final Uri drmUri(final Context context)
    {
        String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
        return Uri.parse("content://" + authority + "/drm");
    }

    public static final Uri expiryUri(final Context context)
    {
        String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
        return Uri.parse("content://" + authority + "/expiry");
    }


    public static final Uri playlistProcessUri(final Context context)
    {
        String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
        return Uri.parse("content://" + authority + "/playlist_process");
    }

    /**
     * The provider expects "lock" and "hash" values with this URI.
     */
    public static final Uri syncLockUri(final Context context)
    {
        String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
        return Uri.parse("content://" + authority + "/sync_lock");
    }
}
