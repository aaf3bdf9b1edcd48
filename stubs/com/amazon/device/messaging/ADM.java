package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for Amazon Device Messaging (a vendor SDK that no registry serves). As on devices, where only Amazon's
 * system has this library, the build puts these classes on the class path of the Amazon device's tests alone (see
 * pom.xml). There ADM is supported: starting registration hands out a registration id and delivers it to the app's
 * {@link ADMMessageHandlerBase} service.
 */
public class ADM {
    private static volatile String registrationId;

    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    public boolean isSupported() {
        return true;
    }

    /** The registration id, or null before registration. */
    public String getRegistrationId() {
        return registrationId;
    }

    public void startRegister() {
        synchronized (ADM.class) {
            if (registrationId != null) {
                return;
            }
            registrationId = "amzn1.adm-registration." + UUID.randomUUID();
            context.startService(new Intent(ADMMessageHandlerBase.ACTION_REGISTRATION)
                    .setPackage(context.getPackageName())
                    .putExtra(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID, registrationId));
        }
    }
}
