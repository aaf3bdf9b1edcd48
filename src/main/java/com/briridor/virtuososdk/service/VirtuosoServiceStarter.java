package com.briridor.virtuososdk.service;

import android.content.Context;
import android.content.Intent;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.clock.Logger;

/**
 * The receiver through which VirtuosoService is started. The application declares a subclass in
 * its manifest, which builds the foreground notification the service shows. A start request (the
 * service start action, see startService) and the restart the service asks for after the system
 * restarted it start the service in the foreground; after a reboot or an update of the
 * application the service is started again the same way.
 */
public abstract class VirtuosoServiceStarter extends ForegroundNotificationReceiver {

    /**
     * Asks the application's starter receiver, found among the manifest's receivers, to start the
     * service.
     */
    public static void startService(Context context) {
        Class<? extends VirtuosoServiceStarter> starter = CommonUtil.findServiceStarterClass(context);
        if (starter == null) {
            Logger.error("Download service not started: no VirtuosoServiceStarter receiver is declared");
            return;
        }
        Intent intent = new Intent(context, starter);
        intent.setAction(Common.serviceStartAction);
        context.sendBroadcast(intent);
    }

    /**
     * Starts the service for a start or restart request, with the notification the subclass
     * builds for it.
     */
    @Override
    protected void handleServiceIntent(Context context, Intent intent) {
        String action = intent.getAction();
        if (Common.serviceStartAction.equals(action) || "virtuoso.intent.action.RESTART_SERVICE".equals(action)) {
            Intent start = new Intent(Common.serviceStartAction);
            if (intent.getExtras() != null) {
                start.putExtras(intent.getExtras());
            }
            Class providerClass = getNotificationProviderClass();
            if (providerClass != null) {
                putNotificationProviderClass(start, providerClass);
            }
            if (Logger.isLoggable(4)) {
                Logger.info("Starting download service for " + action);
            }
            startServiceForNotification(context, start, buildNotification(context, start));
        }
    }

    /**
     * After a reboot or an update of the application the service is started again.
     */
    @Override
    protected void handleCommandIntent(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            startService(context);
        }
    }
}
