/*
 * Static setters that fill the package-private injected fields of VirtuosoClientHTTPService. The
 * proxy setters take Object and cast it to PlaybackProxyHandler, so any other type throws
 * ClassCastException.
 */
package com.briridor.virtuososdk.service;

import android.content.Context;

/**
 * Sets the injected fields of the service.
 */
public final class ServiceFieldAccessor {

    public static void setPublicProxyConfig(VirtuosoClientHTTPService service, Object proxyConfig) {
        service.publicProxyConfig = (PlaybackProxyHandler) proxyConfig;
    }

    public static void setLocalProxyConfig(VirtuosoClientHTTPService service, Object proxyConfig) {
        service.localProxyConfig = (PlaybackProxyHandler) proxyConfig;
    }

    public static void setAppContext(VirtuosoClientHTTPService service, Context appContext) {
        service.appContext = appContext;
    }
}
