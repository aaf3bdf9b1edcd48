/*
 * Passes parser-completion and queue-permission results from the service back to the observers
 * supplied with each asset. onFileReady stores the observers by file key, binds to the service
 * once, registers the key and starts parsing through a service intent. The service replies through
 * a reply Messenger whose handler runs on the main looper and calls this bridge's own callbacks.
 * Each callback removes the observer for the asset's key before calling it, so a registration is
 * notified at most once. Keys registered before the connection existed are re-sent once it is
 * established.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SegmentedFileObserver;
import com.briridor.virtuososdk.service.VirtuosoService;
import app.clock.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ObserverServiceBridge implements SegmentedFileObserver, ISegmentedAssetFromParserObserver, IQueue.IQueuedAssetPermissionObserver {
    private Context context;
    /**
     * Keyed by file key; an entry is removed when its parser completion is delivered.
     */
    private ConcurrentMap<String, ISegmentedAssetFromParserObserver> parserObservers;
    /**
     * Keyed by file key; the keys are re-sent on each new connection, and an entry is removed when
     * its result is delivered.
     */
    private ConcurrentMap<String, IQueue.IQueuedAssetPermissionObserver> permissionObservers;

    /**
     * Set on connection and cleared on disconnect; sendUuid sends nothing while it is null.
     */
    private Messenger serviceMessenger = null;
    /**
     * Created once, in bindService, and sent to the service as replyTo so that replies reach
     * ObserverHandler.
     */
    private Messenger replyMessenger = null;
    /**
     * Set as soon as the bind is requested, before the connection callback, so it alone does not
     * mean a messenger is usable.
     */
    private boolean isBound;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service through a Messenger.
            serviceMessenger = new Messenger(service);
            try {
                // Message type 1 carries the reply Messenger and is sent before the pending keys.
                Message msg = Message.obtain(null, 1);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);

                if (permissionObservers.size() > 0) {
                    // Re-sends every key still waiting for a permission result, including keys
                    // whose earlier sendUuid returned false.
                    for (String uuid : permissionObservers.keySet()) {
                        sendUuid(uuid);
                    }
                }

            } catch (final RemoteException e) {
                // Nothing to do if the service cannot be reached
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            serviceMessenger = null;
        }
    };

    public ObserverServiceBridge(Context context)
    {
        this.context = context;
        parserObservers = new ConcurrentHashMap<>();
        permissionObservers = new ConcurrentHashMap<>();
    }

    private void bindService() {
        if (replyMessenger == null) {
            // Replies are handled on the main looper, and this bridge acts as both observers that
            // the handler forwards to.
            replyMessenger = new Messenger(new ObserverHandler(Looper.getMainLooper(), this, this));
        }
        if (!isBound) {
            Intent serviceIntent = new Intent("com.briridor.virtuososdk.intent.action.OBSERVE_PARSER");
            serviceIntent.setComponent(new ComponentName(context
                    .getPackageName(), VirtuosoService.class.getName()));
            // BIND_AUTO_CREATE creates the service if it is not already running.
            context.bindService(serviceIntent,serviceConnection,
                    Context.BIND_AUTO_CREATE);
            isBound = true;
        }
    }

    /**
     * Sends message type 3 with the key under "uuid"; returns true only when the send does not
     * throw.
     */
    private boolean sendUuid(String uuid)
    {
        // If we aren't bound or the service messenger is invalid return false - when re-bind occurs we'll re-send all
        // uuids anyway.
        if (!isBound || serviceMessenger == null)
            return false;
        try {
            Message msg = Message.obtain(null, 3);
            Bundle b = new Bundle();
            b.putString("uuid", uuid);
            msg.setData(b);
            serviceMessenger.send(msg);
            return true;
        } catch (final RemoteException e) {
            // do nothing here
        }

        return false;
    }

    @Override
    public void onParserComplete(ISegmentedAsset asset, int error, boolean complete) {
        // The containsKey check and the remove are separate steps, so remove can still return null
        // if another thread delivered first. Exceptions from the observer are swallowed.
        if (parserObservers.containsKey(asset.getKey()))
        {
            try {
                ISegmentedAssetFromParserObserver observer = parserObservers.remove(asset.getKey());
                if (observer != null)
                    observer.onParserComplete(asset, error, complete);
            } catch (Exception e) {
                if (Logger.isLoggable(4))
                    Logger.info("Caught and dropped exception in parser observer complete callback");
            }
        }
    }

    @Override
    public void onFileReady(IEngVSegmentedFile file, AssetParams params) {

        // If the connection is not up yet, sendUuid below sends nothing, and onServiceConnected
        // sends the key later.
        bindService();

        if (params.permissionObserver != null) {
            // A later file with the same key replaces the earlier observer.
            permissionObservers.put(file.getKey(), params.permissionObserver);
            sendUuid(file.getKey());
        }

        if (params.segmentObserver != null) {
            parserObservers.put(file.getKey(), params.segmentObserver);
        }

        try {
            // File should be ready to parse - start segment queue processing on this
            // manifest through the service.
            Intent i = new Intent(Common.serviceStartAction);
            Bundle b = new Bundle();
            // The service receives the "manifest_parsing" flag and the parcelled params as extras
            // of an explicit intent for VirtuosoService.
            b.putBoolean("manifest_parsing", true);
            b.putParcelable("asset_params", params);
            i.setComponent(new ComponentName(context.getPackageName(), VirtuosoService.class.getName()));
            i.putExtras(b);
            context.startService(i);
        } catch (final SecurityException e) {
            Logger.errorWithCause("Service could not be started for parsing due to security exception. Parsing will not progress", e);
        } catch (final IllegalStateException e2) {
            Logger.errorWithCause("Service could not be started for parsing as app not in foreground. Parsing will not progress", e2);
        }
    }

    @Override
    public void onPermissionResult(boolean wasQueued, boolean permitted, IAsset asset, int errorCode) {
        // Uses the same single-delivery pattern as onParserComplete.
        if (permissionObservers.containsKey(asset.getKey()))
        {
            try {

                IQueue.IQueuedAssetPermissionObserver observer = permissionObservers.remove(asset.getKey());
                if (observer != null)
                    observer.onPermissionResult(wasQueued, permitted, asset, errorCode);
            } catch (Exception e) {
                if (Logger.isLoggable(4))
                    Logger.info("Caught and dropped exception in permission observer queuedPermission callback");
            }
        }
    }

    /**
     * Turns service messages into observer calls on the looper it is given; -99 marks a missing
     * code.
     */
    static class ObserverHandler extends Handler
    {
        final ISegmentedAssetFromParserObserver parserObserver;
        final IQueue.IQueuedAssetPermissionObserver permissionObserver;

        public ObserverHandler(Looper l, ISegmentedAssetFromParserObserver parserObserver, IQueue.IQueuedAssetPermissionObserver permissionObserver)
        {
            super(l);
            this.parserObserver = parserObserver;
            this.permissionObserver = permissionObserver;
        }

        @Override
        public void handleMessage(android.os.Message message)
        {
            // Handoff parser completions to the observer on the UI thread.
            switch (message.what)
            {
                case 2:
                    Bundle data = message.getData();
                    // The class loader must be set so that the Bundle can unparcel the SDK's own
                    // asset classes.
                    data.setClassLoader(ObserverHandler.class.getClassLoader());
                    int result = data.getInt("code", -99);
                    boolean queued = data.getBoolean("queued", false);
                    ISegmentedAsset asset = (ISegmentedAsset) data.getParcelable("asset");
                    // A message missing the asset or the code is dropped with a warning rather
                    // than forwarded; "queued" is passed as the complete argument.
                    if (asset != null && result != -99) {
                        parserObserver.onParserComplete(asset, result, queued);
                    } else {
                        Logger.warn("Could not marshall parser observer notification, missing values");
                    }
                    break;
                case 3:
                    Bundle data2 = message.getData();
                    data2.setClassLoader(ObserverHandler.class.getClassLoader());
                    int result2 = data2.getInt("code", -99);
                    boolean queued2 = data2.getBoolean("queued", false);
                    boolean permitted = data2.getBoolean("permitted", false);
                    IAsset asset2 = (IAsset) data2.getParcelable("asset");
                    if (asset2 != null && result2 != -99) {
                        permissionObserver.onPermissionResult(queued2, permitted, asset2, result2);
                    } else {
                        Logger.warn("Could not marshall permission observer notification, missing values");
                    }
                    break;
                default:
                    Logger.warn("Received message for unhandled type");
                    break;
            }
        }
    }
}
