package com.amazon.device.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Amazon Device Messaging handler (a vendor SDK that no registry serves): the app's service that
 * ADM starts with a registration id ({@link #ACTION_REGISTRATION}) or a message ({@link #ACTION_RECEIVE}), and that
 * hands each to the app's own handler methods.
 */
public abstract class ADMMessageHandlerBase extends Service {
    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";

    public abstract void onMessageReceived(Intent intent);

    public abstract void onRegistered(String registrationId);

    /** Each intent is handled on a worker thread of its own, off the app's main thread. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(() -> {
            if (intent != null && ACTION_REGISTRATION.equals(intent.getAction())) {
                onRegistered(intent.getStringExtra(EXTRA_REGISTRATION_ID));
            } else if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
                onMessageReceived(intent);
            }
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
