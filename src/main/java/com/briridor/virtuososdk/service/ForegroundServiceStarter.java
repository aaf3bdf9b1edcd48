/*
 * Starts VirtuosoService as a foreground service and returns whether the platform call was made.
 * The intent is pointed at the service component in the caller's own package and, on API 21 and
 * above, handed with the notification to the owning ForegroundNotificationReceiver before the
 * start. A SecurityException is logged and, one second later on the main looper, turned into a
 * startup-failure broadcast carrying its message. ForegroundServiceStartNotAllowedException is
 * only logged, and both, like a null notification, return false.
 */
package com.briridor.virtuososdk.service;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.clock.Logger;
import app.clock.NetworkConfig;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.utility.CommonUtil;

class ForegroundServiceStarter {
    
    private final ForegroundNotificationReceiver serviceOwner;
    
    public ForegroundServiceStarter(ForegroundNotificationReceiver serviceOwner) {
        this.serviceOwner = serviceOwner;
    }
    
    /**
     * Start foreground service safely with consistent 
     * exception handling.
     */
    public boolean startForegroundServiceSafely(final Context context,
                                                final Intent intent,
                                                final Notification foregroundNotifcation) {
        try {
            // Any component already set on the intent is replaced, so the start targets
            // VirtuosoService in the package of the given context.
            final ComponentName component = new ComponentName(context.getPackageName(), VirtuosoService.class.getName());
            intent.setComponent(component);
            if (Build.VERSION.SDK_INT >= 21) {
                serviceOwner.putForegroundNotification(foregroundNotifcation, intent);
            }
            // The owner has already received the notification above even when it is null; a null
            // value only prevents the platform start.
            if (foregroundNotifcation != null) {
                if (Logger.isLoggable(4)) {
                    Logger.info("Start foreground service");
                }
                // The platform expects the started service to call startForeground promptly after
                // startForegroundService.
                context.startForegroundService(intent);
                if (Logger.isLoggable(4)) {
                    Logger.info("ComponentName:PackageName= %s , ComponentName:toString= %s ", component.getPackageName(), component.toString());
                }
                return true;
            }
            else {
                Logger.error("Not starting service upon request. Notification null: " + 
                        (foregroundNotifcation == null) + ". Please check service starter implementation.");
                return false;
            }
        }
        catch (SecurityException se) {
            Logger.error("Download service could not be started due to security exception. Downloads will not progress", se);
            
            //send a broadcast to notify the client of the problem
            final String reason = se.getLocalizedMessage();
            // Failures while scheduling the broadcast are swallowed, so the method still returns
            // false.
            try {
                // The handler is created lazily on the owner and kept there, so later failures
                // reuse it.
                if (serviceOwner.mainHandler == null) {
                    serviceOwner.mainHandler = new Handler(Looper.getMainLooper());
                }
                serviceOwner.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
        
                        // Receivers must register for this exact action, formed from the client
                        // package name plus a fixed suffix, and read failure_reason from the
                        // extras.
                        final String action = CommonUtil.getClientPackage(context) + ".virtuoso.intent.action.SEVICE_STARTUP_FAILED";
                        final Bundle extras = new Bundle();
                        extras.putString("failure_reason", reason);
                        NetworkConfig.BroadcastSender.sendBroadcast(action, extras, VirtuosoContentBox.ClientMessageReceiver.class);
                        
                    }
                }, 1000);
            } catch (Exception e) {
                // do nothing. At least we tried.
            }
            
        } 
        catch (ForegroundServiceStartNotAllowedException foregroundServiceStartNotAllowedException) {
            Logger.error("Foreground service start not allowed on requested intent: " + intent.getAction() +
                    " error: " + foregroundServiceStartNotAllowedException.getMessage());
            
        }
        return false;
    }
}
