package com.briridor.virtuososdk.client;

/**
 * The network capabilities handed to {@link Observers.IConnectivityObserver}s.
 */
public interface INetworkCapabilities {
}
