/*
 * Stand-in for com.google.android.gms.cast.framework.SessionProvider (play-services-cast-framework, not served).
 * The app provides none (OptionsProvider.getAdditionalSessionProviders gives null),
 * so it is only a type here.
 */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
