/*
 * Presents an Android NetworkInfo as a ConnectivityMonitor.NetworkStatus by passing each status
 * query straight to the wrapped object and returning its answer unchanged. The wrap factory is the
 * null-aware way to build one.
 */
package com.briridor.virtuososdk.diagnostics;

import android.net.NetworkInfo;

/**
 * By default this class is a wrapper for the network info class
 *
 */
public class NetworkInfoAdapter implements ConnectivityMonitor.NetworkStatus {
    private NetworkInfo networkInfo;

    /**
     * Does not check for null, and every query dereferences the field, so a value that may be null
     * should go through wrap.
     */
    public NetworkInfoAdapter(NetworkInfo network) {
        this.networkInfo = network;
    }

    /**
     * Returns null instead of an adapter when network is null, so callers must check the result
     * before querying it.
     */
    public static ConnectivityMonitor.NetworkStatus wrap(NetworkInfo network) {
        if (network != null)
            return new NetworkInfoAdapter(network);
        else
            return null;
    }

    @Override
    public boolean isConnectedOrConnecting() {
        return networkInfo.isConnectedOrConnecting();
    }

    @Override
    public NetworkInfo.DetailedState getDetailedState()  {
        return networkInfo.getDetailedState();
    }

    @Override
    public boolean isAvailable()  {
        return networkInfo.isAvailable();
    }

    @Override
    public NetworkInfo.State getState() {
        return networkInfo.getState();
    }

    @Override
    public int getType() {
        return networkInfo.getType();
    }

    @Override
    public String getTypeName() {
        return networkInfo.getTypeName();
    }

    @Override
    public boolean isConnected() {
        return networkInfo.isConnected();
    }
}
