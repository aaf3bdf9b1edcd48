package com.briridor.virtuososdk.client.push;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.download.model.PushRegistrar;

/**
 * This service receives registration tokens and messages for FCM push messaging, as {@link AdmPushReceiver} does
 * for ADM: a new token is stored and sent to the backplane, a message's data goes to the payload dispatcher.
 */
public class FcmPushReceiver extends FirebaseMessagingService
{
    @Override
    public void onNewToken(@NonNull String token)
    {
        PushRegistrar registrationManager = PushRegistrar.create(getApplicationContext());
        registrationManager.saveToken(token);
        registrationManager.sendTokenToServer();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message)
    {
        new PushPayloadDispatcher(getApplicationContext()).dispatchPayload("google", message.getData());
    }
}
