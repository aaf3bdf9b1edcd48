/*
 * Supplies AdParserFactoryImpl instances for injection. Each get() call pulls a Context from the
 * wrapped provider and builds a new, uncached impl through newAdParser. create() only wraps the
 * given context provider.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.Context;

import javax.inject.Provider;

public final class AdParserFactory implements Provider {
    private final Provider<Context> contextProvider;

    public AdParserFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public AdParserFactoryImpl get() {
        return newAdParser(this.contextProvider.get());
    }

    public static AdParserFactory create(Provider<Context> contextProvider) {
        return new AdParserFactory(contextProvider);
    }

    public static AdParserFactoryImpl newAdParser(Context context) {
        return new AdParserFactoryImpl(context);
    }
}
