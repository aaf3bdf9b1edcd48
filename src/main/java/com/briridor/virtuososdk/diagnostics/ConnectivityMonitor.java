package com.briridor.virtuososdk.diagnostics;

import android.content.Context;
import android.net.NetworkInfo;

/**
 * Interface describing a connectivity monitoring class
 */
public interface ConnectivityMonitor {

    /**
     * Interface class for callback to be notified of Connectivity change
     */
    public interface ConnectivityListener {

        /**
         *
         * @param network The current network status
         * @param noConnectivity A boolean indicating if there is no connectivity
         */
        public void onConnectivityChange(NetworkStatus network, boolean noConnectivity);
    }

    /**
     * Adapter interface to NetworkInfo
     */
    public interface NetworkStatus {
        /**
         * @return the detailed state of network connectivity
         * @see NetworkInfo#getDetailedState()
         */
        public NetworkInfo.DetailedState getDetailedState ();
        /**
         * @return the coarse state of network connectivity
         * @see NetworkInfo#getState()
         */
        public NetworkInfo.State getState();
         /**
         * @return the type of the network
         * @see NetworkInfo#getType()
         */
        public int getType();
        /**
         * @return the name of the type of the network
         * @see NetworkInfo#getTypeName()
         */
        public String getTypeName();
        /**
         * @return true if there is an active connection to the network
         * @see NetworkInfo#isConnected()
         */
        public boolean isConnected();
        /**
         * @return true if the network is available
         * @see NetworkInfo#isAvailable()
         */
        public boolean isAvailable();
        /**
         * @return true if the network is connected or connecting
         * @see NetworkInfo#isConnectedOrConnecting()
         */
        public boolean isConnectedOrConnecting();

    }

    /**
     * Removes a listener
     * @param listener The listener to remove
     */
    public void removeListener(ConnectivityListener listener);

    /**
     * Adds a listener
     * @param listener The Listener to add
     */
    public void addListener(ConnectivityListener listener);

    /**
     * Returns an instance of a NetworkInfoAdapter encapsulating the NetworkInfo
     * @param context The android context
     * @return an instance of a NetworkInfoAdapter encapsulating the NetworkInfo
     */
    public NetworkStatus getNetworkInfo(Context context);

    /**
     * Releases the monitor
     */
    public void release();

}
