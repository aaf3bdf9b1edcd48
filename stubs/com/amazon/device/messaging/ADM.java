package com.amazon.device.messaging;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Amazon Device Messaging (a vendor SDK that no registry serves). This machine is not an Amazon
 * device, so ADM is unsupported unless a run says otherwise with {@link #setSupported(boolean)}; a supported
 * device hands out a registration id once registration has been started.
 */
public class ADM {
    private static volatile boolean supported;
    private static volatile String registrationId;

    public ADM(Context context) {
    }

    /** Whether this device is to act as an Amazon device. */
    public static void setSupported(boolean isSupported) {
        supported = isSupported;
        registrationId = null;
    }

    public boolean isSupported() {
        return supported;
    }

    /** The registration id, or null before registration. */
    public String getRegistrationId() {
        return supported ? registrationId : null;
    }

    public void startRegister() {
        if (supported && registrationId == null) {
            registrationId = "amzn1.adm-registration." + UUID.randomUUID();
        }
    }
}
