package com.briridor.virtuososdk.client;

/**
 * Told the outcome of registering the device for push messages.
 */
public interface IPushRegistrationObserver {
    /**
     * @param registrationType the push service registered with: 1 ADM, 2 FCM, anything else none
     * @param result 0 when registration was started, otherwise the failure code
     */
    void onRegistrationResult(int registrationType, int result);
}
