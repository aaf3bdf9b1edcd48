/*
 * Wraps one VirtuosoContentBox built from the application context and forwards every public call
 * to it, so nothing can be called until the constructor has finished. The constructor initializes
 * the SDK through CommonUtil before it creates the content box. start and stop map to the box's
 * onResume and onPause, and shutdown calls stopDownloads.
 */
package com.briridor.virtuososdk.client;

import android.content.Context;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.net.URL;

public class Virtuoso {

    /**
     * Null until the constructor runs initContentBox; every public method dereferences it.
     */
    private VirtuosoContentBox contentBox = null;

    public Virtuoso(Context context) {
        // A null context is rejected before anything else runs, since both SDK initialization and
        // the content box take its application context.
        if (context==null)
            throw new IllegalArgumentException("Context is invalid");
        // SDK initialization comes first, so if it throws, no content box is created.
        CommonUtil.initializeSdk(context.getApplicationContext());
        initContentBox(context);
    }

    private void initContentBox(Context context) {
        // The application context is used here too, so the box keeps no reference to the context
        // passed in.
        contentBox = new VirtuosoContentBox(context.getApplicationContext());
    }

    public void registerPush(URL serverUrl, String appId,
                             String appSignature, String pushToken, String externalDeviceId,
                             IPushRegistrationObserver nIob) {
        contentBox.start4(serverUrl, appId, appSignature, pushToken, externalDeviceId, nIob);
    }

    public void registerObserver(Observers.IObserver observer) {
        contentBox.addObserver(observer);
    }

    public IAssetManager getAssetManager() {
        return contentBox.getAssetManager();
    }

    public IServer getServer() {
        return contentBox.getServer();
    }

    public int getState() {
        return contentBox.runDiagnostics();
    }

    public IService getService() {
        return contentBox.getService();
    }

    public ISettings getSettings() {
        return contentBox.getSettings();
    }

    public long getTotalSize() {
        return (long) contentBox.getSpeed();
    }

    public boolean isRunning() {
        return contentBox.isConnectionAllowed();
    }

    public boolean isConfigured() {
        return contentBox.hasStoragePermission();
    }

    public boolean isSyncing() {
        return contentBox.isReadyToStart();
    }

    public boolean isReachable() {
        return contentBox.isDownloadLimitReached();
    }

    public boolean isAvailable() {
        return contentBox.isQuotaAvailable();
    }

    public void start() {
        contentBox.onResume();
    }

    public void stop() {
        contentBox.onPause();
    }

    public void removeObserver(Observers.IObserver observer) {
        contentBox.removeObserver(observer);
    }

    public void shutdown() {
        contentBox.stopDownloads();
    }
}
