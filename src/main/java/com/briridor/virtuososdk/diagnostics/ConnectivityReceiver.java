package com.briridor.virtuososdk.diagnostics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.clock.Logger;

/**
 * Connectivity Monitor implementation listening for Connectivity messages and notifying registered ConnectivityListeners
 */
public final class ConnectivityReceiver extends BroadcastReceiver implements ConnectivityMonitor
{
    /**
     * List of Connectivity Listener for connectivity changes
     */
    private List<ConnectivityListener> listeners = null;

    /**
     * Single background thread delivering connectivity notifications in broadcast order. The
     * thread ends when idle, so a released receiver leaves no thread behind.
     */
    private final ThreadPoolExecutor notifier = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * The Android application context
     */
    private Context context;

    /**
     * Constructor
     * @param applicationContent The application Context
     */
    public ConnectivityReceiver(Context applicationContent)
    {
        listeners = new ArrayList<>();
        this.context = applicationContent;
        notifier.allowCoreThreadTimeOut(true);
    }

    /**
     * Notifies all registered ConnectivityListener of Connectivity changes
     * @param networkCurrent The current Connection status
     * @param noConnectivity A boolean indicating if there is no connectivity
     */
    private synchronized void notifyListeners(NetworkStatus networkCurrent, boolean noConnectivity) {
        // Synchronized with addListener and removeListener, so the list cannot change during this
        // loop. Listeners run while this receiver's lock is held.
        for (ConnectivityListener listener : listeners)
        {
            if (listener != null)
                listener.onConnectivityChange(networkCurrent,noConnectivity);
        }
    }

    /**
     * @see com.briridor.virtuososdk.diagnostics.ConnectivityMonitor#removeListener(ConnectivityListener)
     * @param listener The ConnectivityListener to remove
     */
    @Override
    public synchronized void removeListener(ConnectivityListener listener) {

        // The receiver is unregistered only when the last listener is removed. Android throws if
        // the receiver is not registered, for example after release(); that case is logged here
        // and ignored.
        listeners.remove(listener);

        if (listeners.isEmpty())
        {
            try {
                context.unregisterReceiver(this);
            } catch (Exception e) {
                Logger.error("Issue in releasing Connectivity monitor");
            }
        }
    }

    /**
     * @see com.briridor.virtuososdk.diagnostics.ConnectivityMonitor#addListener(ConnectivityListener)
     * @param listener The ConnectivityListener to add
     */
    @Override
    public synchronized void addListener(ConnectivityListener listener) {
        // The receiver is registered only when the list is empty, so it registers once, on the
        // first listener, and not again for later listeners.
        if (listeners.isEmpty())
        {
            context.registerReceiver(this,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * @see com.briridor.virtuososdk.diagnostics.ConnectivityMonitor#getNetworkInfo(Context)
     * @param context The Android context
     * @return An instance of NetworkInfo Adapter wrapping the NetworkInfo
     */
    @Override
    public NetworkStatus getNetworkInfo(Context context) {
        // Uses the stored application context; the context argument is not read.
        ConnectivityManager cm = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
            return NetworkInfoAdapter.wrap(cm.getActiveNetworkInfo());

        // Null when the connectivity service is not available, so callers must handle a null
        // status.
        return null;
    }

    /**
     * Finalize method that clears the Listeners
     * @throws Throwable If issues occur a Throwable can be thrown
     */
    @Override
    protected void finalize() throws Throwable {
        listeners.clear();
        super.finalize();
    }

    /**
     * @see BroadcastReceiver#onReceive(Context, Intent)
     * @param context The Android context
     * @param intent The received intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
        {
            // If the extra is absent, this reads as connected (false).
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            final NetworkStatus network = NetworkInfoAdapter.wrap((NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));

            if (Logger.isLoggable(3))
                Logger.debug("Monitor Connectivity " + network.getState().name() + " type: " + network.getType() + " connected: " + network.isConnected() + " available: " + network.isAvailable());

            // Each broadcast is delivered on a single background thread, so onReceive returns without
            // waiting on listener locks. Broadcasts are delivered in the order they were received.
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    notifyListeners(network, noConnectivity);
                }
            };
            notifier.execute(runnable);
        }
    }

    /**
     * Releases the Monitor
     */
    @Override
    public synchronized void release()
    {
        // Listeners are cleared even if unregistering fails. The failure is logged, not thrown.
        try {
            listeners.clear();
            context.unregisterReceiver(this);
        } catch (Exception e) {
            Logger.error("Issue in releasing Connectivity monitor");
        }
    }
}
