package com.briridor.virtuososdk.di;

import android.content.Context;

import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * Application Information Module
 * Provides information related to the application using the SDK.
 **/
public class AppInfoModule {

    private Context context;
    private String cachedAppInfo = null;

    public AppInfoModule(Context context) {
        this.context = context;
    }

    /**
     * Looks up the client package once and reuses it. A null result is not cached, so the lookup
     * repeats on the next call.
     */
    String getCachedAppInfo() {
        if (cachedAppInfo == null)
            cachedAppInfo = CommonUtil.getClientPackage(getContext());
        return cachedAppInfo;
    }

    /**
     * @return The context associated with the module
     */
    Context getContext() {
        return this.context;
    }
}
