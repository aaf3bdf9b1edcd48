package com.briridor.virtuososdk.diagnostics;

import android.content.Context;

import javax.inject.Provider;

/**
 * Factory class to create ConnectivityChecker
 *
 */
public final class ContextFactory implements Provider<ConnectivityChecker> {
    /**
     * The context is read from this provider on every get(), not once when the factory is built.
     */
    private final Provider<Context> contextProvider;

    /**
     * Constructor
     * @param contextProvider The Application Context provider
     */
    public ContextFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    /**
     * Creates the Factory
     * @param contextProvider The Application Context provider
     * @return The created Factory
     */
    public static ContextFactory create(Provider<Context> contextProvider) {

        return new ContextFactory(contextProvider);
    }

    /**
     * Creates the ConnectivityChecker
     * @param context Application Context
     * @return The created Connectivity Checker
     */
    public static ConnectivityChecker newChecker(Context context) {

        return new ConnectivityChecker(context);
    }


    /**
     * Gets the created ConnectivityChecker
     * @return The created ConnectivityChecker
     */
    @Override
    public ConnectivityChecker get() {

        // Each call builds a new ConnectivityChecker, so two calls give two separate checkers;
        // nothing is cached.
        return newChecker(contextProvider.get());
    }


}
