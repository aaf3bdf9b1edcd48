/*
 * Routes incoming broadcasts either to notification refreshing or to subclass handlers, and helps
 * subclasses start VirtuosoService with a foreground notification attached. An update broadcast
 * carries a nested intent. The subclass builds a Notification from that intent, and the
 * Notification is rebroadcast to the service's message receiver under the same action. Any other
 * broadcast with an action goes to handleCommandIntent and then handleServiceIntent. Starting the
 * service picks a path by API level: ForegroundServiceStarter from 31 up, otherwise
 * startServiceDirect. The lazily created main-thread Handler is used only to report start failures
 * later.
 */
package com.briridor.virtuososdk.service;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.briridor.virtuososdk.client.IForegroundNotificationProvider;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.clock.NetworkConfig.BroadcastSender;
import app.clock.Logger;

/*
 * Receives events to start the Virtuoso service.
 */

public abstract class ForegroundNotificationReceiver extends BroadcastReceiver {

    /**
     * Builds the notification shown while the service runs; returning null makes
     * updateServiceNotification send nothing.
     */
    public abstract Notification buildNotification(Context context, Intent intent);
    protected abstract void handleServiceIntent(Context context, Intent intent);
    protected abstract void handleCommandIntent(Context context, Intent intent);
    /**
     * The default lets every update through; subclasses can override it to filter on the incoming
     * broadcast.
     */
    public boolean shouldUpdateNotification(Context context, Intent intent) {
        return true;
    }
    /**
     * Created on the first SecurityException in startServiceDirect and reused for later failures.
     */
    Handler mainHandler = null;

    /**
     * The constructor is package-private, so concrete subclasses must be declared in this package.
     */
    ForegroundNotificationReceiver() {}

    /**
     * Obtain the foreground notification from an intent
     * @param intent Intent to retrieve notification from.
     * @return Notification
     */
    static Notification getForegroundNotification(Intent intent) {
        if (intent == null) {
            return null;
        }
        // Reads back what putForegroundNotification stored under the same extra key; yields null
        // if the extra is absent.
        return (Notification) intent.getParcelableExtra("com.briridor.virtuoso.ForegroundNotice");
    }

    @Override
    public void onReceive(final Context context, final Intent bIntent) {

        String action = bIntent.getAction();
        // Broadcasts without an action are ignored entirely.
        if (action == null) {
            return;
        }

        if(action.equals("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE") ) {
            // The inner intent from this extra, not the outer broadcast, is handed to
            // buildNotification, while shouldUpdateNotification sees the outer broadcast.
            Intent message = bIntent.getParcelableExtra("com.briridor.virtuoso.ForegroundNotificationReason");
            if(shouldUpdateNotification(context,bIntent)) {
                updateServiceNotification(context, message);
            }
        } else {
            // For the same intent, command handling always runs before service handling.
            handleCommandIntent(context, bIntent);
            handleServiceIntent(context, bIntent);
        }
    }

    private void updateServiceNotification(final Context context, final Intent bIntent) {
        if (Logger.isLoggable(4))
            Logger.info("updating service notification");


        //Set Receiver Classes for any notifications

        bIntent.setExtrasClassLoader(VirtuosoServiceStarter.class.getClassLoader());

        // Stage the intent for sending.
        Intent message = new Intent(context, VirtuosoService.ServiceMessageReceiver.class);
        // Explicitly targets the service's message receiver and reuses the update action so that
        // receiver can recognise the message.
        message.setAction("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE");

        Notification notification = buildNotification(context, bIntent);

        // Nothing is sent when no notification was built or the device is below Lollipop, so the
        // service keeps whatever notification it already shows.
        if(notification != null &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

            putForegroundNotification(notification, message);

            //Send the notification to the service.
            context.sendBroadcast(message);
        }
    }

    /**
     * Uses the same key that getForegroundNotification reads, so writers and readers must agree on
     * it.
     */
    void putForegroundNotification(final Notification notification, final Intent intent) {
        intent.putExtra("com.briridor.virtuoso.ForegroundNotice", notification);
    }

    /**
     *  Starts the service with the appropriate method depending on the SDK version used on the device.
     *
     */
    boolean startServiceForNotification(Context context, Intent intent, Notification notification) {
        // API 31 and up delegate to ForegroundServiceStarter with this receiver. Lower levels use
        // startServiceDirect, which itself distinguishes pre-O and O-and-up devices.
        if (Build.VERSION.SDK_INT >= 31) {
            return new ForegroundServiceStarter(this).startForegroundServiceSafely(context, intent, notification);
        }
        else {
            return startServiceDirect(context, intent, notification);
        }
    }

    /**
     * Put the name of an IForegroundNotificationProvider class into the intent passed to the service when starting it.
     */
    protected void putNotificationProviderClass(Intent intent,  Class notificationProviderClass) {
        // Only classes implementing IForegroundNotificationProvider are recorded, by canonical
        // name. Other classes, and classes with no canonical name such as anonymous or local
        // classes, just log a warning and leave the intent unchanged.
        if(IForegroundNotificationProvider.class.isAssignableFrom(notificationProviderClass)) {
            String canonical = notificationProviderClass.getCanonicalName();
            if(canonical != null) {
                intent.putExtra("com.briridor.virtuoso.ForegroundNotificationClass",canonical);
            } else {
                Logger.warn("Class provided as notification provider does not provide a java canonical name");
            }
        } else {
            Logger.warn("Class provided as notification provider does not implement IForegroundNotificationProvider");
        }
    }

    /**
     * Standard implementation of service creation.
     */
    boolean startServiceDirect(Context context, Intent intent, Notification notification) {
        try {
            // Points the intent at VirtuosoService in the calling app's own package, replacing any
            // component already set.
            final ComponentName componentName = new ComponentName(context.getPackageName(), VirtuosoService.class.getName());
            intent.setComponent(componentName);
            //Version O and up all foreground services need a notification up top
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The notification is attached even when null; the null case is decided just
                // below.
                putForegroundNotification(notification, intent);
            }
            // Example: API 26 with a notification calls startForegroundService; API 24 calls
            // startService whether or not a notification exists; API 26 with a null notification
            // starts nothing and returns false.
            if (notification != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (Logger.isLoggable(4))Logger.info("Start foreground service");
                context.startForegroundService(intent);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                if (Logger.isLoggable(4))Logger.info("Start legacy service");
                context.startService(intent);
            } else {
                Logger.error("Not starting service upon request. Notification null: " + (notification==null) + ". Please check service starter implementation.");
                return false;
            }

            if (Logger.isLoggable(4)) Logger.info("ComponentName:PackageName= %s , ComponentName:toString= %s ", componentName.getPackageName(), componentName.toString());
            return true;
        } catch (SecurityException e) {
            Logger.error("Download service could not be started due to security exception. Downloads will not progress", e);
            // A SecurityException makes the method return false at once. The client learns of it
            // from a broadcast posted to the main looper 1000 ms later, carrying this message as
            // failure_reason.
            final String failureReason = e.getLocalizedMessage();
            try {
                if(mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final String clientPackage = CommonUtil.getClientPackage(context);
                        Bundle b = new Bundle();
                        b.putString("failure_reason", failureReason);
                        // The action is prefixed with the client package and delivered to
                        // VirtuosoContentBox.ClientMessageReceiver.
                        BroadcastSender.INSTANCE.sendBroadcast(clientPackage + ".virtuoso.intent.action.SEVICE_STARTUP_FAILED", b, VirtuosoContentBox.ClientMessageReceiver.class);
                    }
                }, 1000);
            } catch (Exception e2) {}
            return false;
        }
    }

    /**
     * This method is now deprecated from the notification provider class. It returns null.
     * @return Class - null ALWAYS
     */
    public Class getNotificationProviderClass() {
        Logger.warn("getForegroundServiceNotificationProvider is deprecated. It no longer returns a valid value.");
        // Always returns null after logging the warning.
        return null;
    }
}
