package com.briridor.virtuososdk.diagnostics;

import android.content.Context;

import javax.inject.Provider;

/**
 * Factory class to create ConnectivityReceiver
 *
 */
public final class ConnectivityReceiverFactory implements Provider<ConnectivityReceiver> {
    /**
     * The context is read from this provider on every get(), not once when the factory is built.
     */
    private final Provider<Context> contextProvider;

    /**
     * Constructor
     * @param contextProvider The Application Context provider
     */
    public ConnectivityReceiverFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    /**
     * Creates the Factory
     * @param contextProvider The Application Context provider
     * @return The created Factory
     */
    public static ConnectivityReceiverFactory create(Provider<Context> contextProvider) {

        return new ConnectivityReceiverFactory(contextProvider);
    }

    /**
     * Creates the ConnectivityReceiver
     * @param context Application Context
     * @return The created ConnectivityReceiver
     */
    public static ConnectivityReceiver newReceiver(Context context) {

        return new ConnectivityReceiver(context);
    }


    /**
     * Gets the created ConnectivityReceiver
     * @return The created ConnectivityReceiver
     */
    @Override
    public ConnectivityReceiver get() {

        // Each call returns a new ConnectivityReceiver with its own empty listener list and its
        // own registration; none are shared.
        return newReceiver(contextProvider.get());
    }


}
