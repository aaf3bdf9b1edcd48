/*
 * Handles Amazon Device Messaging callbacks. An incoming message has its intent extras copied into
 * a string map and handed to PushPayloadDispatcher under the source "amazon". Registration stores
 * the new token and then reports it to the server. Unregistration clears the stored token and
 * tells the server on a separate thread. The context and PushRegistrar come from the SDK
 * configuration in the constructor, so that configuration must exist before this class is
 * instantiated.
 */
package com.briridor.virtuososdk.client.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.briridor.common.comms.ServerComms;
import com.briridor.common.comms.internal.ServerResponse;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.clock.Logger;
import app.download.model.PushRegistrar;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class will receive registration and messages for ADM push messaging
 */

public class AdmPushReceiver extends ADMMessageHandlerBase
{
    private final Context context;
    private final PushRegistrar registrationManager;

   /**
    * Reads the SDK configuration once; both final fields are then shared by every callback.
    */
   public AdmPushReceiver()
   {
        context =  CommonUtil.getSdkConfig().getContext();
        registrationManager = PushRegistrar.create(context);
    }




    public void onMessageReceived(Intent intent) {
            if( Logger.isLoggable(Log.DEBUG) )
                Logger.debug("Received push message");
            // Received a message
            if(intent!=null) {
                Bundle extras = intent.getExtras();
                // A null intent or empty extras are only logged, and nothing is dispatched.
                if (extras != null && !extras.isEmpty())
                {
                    if( Logger.isLoggable(Log.DEBUG) )
                        Logger.debug("got message ");
                    // Pass message to the payload dispatcher
                    Set<String> bundle_keys = extras.keySet();
                    Map<String, String> payloads = new HashMap<>();
                    for(String key : bundle_keys)
                    {
                        // Bundle.getString returns null for values that are not strings, so such
                        // extras reach the dispatcher with a null value; the dispatcher acts on
                        // keys alone.
                        payloads.put(key, extras.getString(key));
                    }

                    PushPayloadDispatcher dispatcher = new PushPayloadDispatcher(context);
                    dispatcher.dispatchPayload("amazon",payloads);
                    if( Logger.isLoggable(Log.INFO) )
                        Logger.info("Message sent");
                } else {
                    if (Logger.isLoggable(Log.DEBUG))
                        Logger.debug("received message with no data.");
                }
            } else {
                if (Logger.isLoggable(Log.DEBUG))
                    Logger.debug("got null message ");
            }
    }

    public void onRegistered(String registrationId) {
        if( Logger.isLoggable(Log.DEBUG) )
            Logger.debug("onRegistered");
        // The token is stored before sendTokenToServer is called.
        registrationManager.saveToken(registrationId);
        registrationManager.sendTokenToServer();
    }

    public void onRegistrationError(String s) {
        Logger.error("onRegistrationError " + s);
    }

    public void onUnregistered(String id) {
        if( Logger.isLoggable(Log.DEBUG) )
            Logger.debug("onUnregistered");
        // Saving null clears the local token at once, before the server has been told.
        registrationManager.saveToken(null);
        // Must unregister on server
        (new Thread(new Runnable() {

            @Override
            public void run() {
                // The server call runs on its own thread, so the callback returns without waiting
                // on the network.
                ServerResponse response = ServerComms.unregisterPushToken(context);
                boolean success = response.isRequestOk();
                if (success) {
                    // Success needs a transport-level OK and also a result code of 0 in the
                    // response's server error object. A missing error object or result counts as
                    // failure, which is only logged.
                    success = ((response.getServerError() != null) && (response.getServerError().getResult() != null)
                            && (response.getServerError().getResult().getCode() == 0));
                }
                if (success) {
                    if( Logger.isLoggable(Log.INFO) )
                        Logger.info("ADM unregistration successfully delivered to server");
                } else {
                    // server failed to unregister
                    Logger.warn("ADM unregistration cannot be delivered to server -- retry later");
                }
            }

        })).start();
    }




}
