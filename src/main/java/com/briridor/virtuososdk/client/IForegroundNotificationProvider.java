package com.briridor.virtuososdk.client;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

/**
 * Supplies the notification that the download service and the download workers show while they run in the
 * foreground. The app names its class in the manifest meta-data
 * {@code com.briridor.virtuososdk.notification.provider.impl}; the SDK creates it with its no-argument constructor
 * and calls {@link #initialize(Context)} before anything else.
 */
public interface IForegroundNotificationProvider {

    /** Called once, right after construction, with the context the provider is created for. */
    void initialize(Context context);

    /**
     * Asked for each service event (the event is the intent's action, its data the extras): true when the
     * foreground notification should be built again for it.
     */
    boolean shouldUpdateNotification(Context context, Intent intent);

    /** The notification that the app or the service start gave; used until a new one is built. */
    void setDefaultNotification(Notification notification);

    /**
     * Builds the foreground notification for an event (the intent) on an asset, which may be null. With a null
     * intent the default notification is returned.
     */
    Notification getForegroundNotification(Context context, IAsset asset, Intent intent);
}
