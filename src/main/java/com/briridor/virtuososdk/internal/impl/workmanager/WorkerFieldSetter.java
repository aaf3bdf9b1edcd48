/*
 * Static setters that assign each of VirtuosoBaseWorker's injected fields directly, one method per
 * field, without going through injectWorker. They can reach the protected fields because they sit
 * in the same package.
 */
package com.briridor.virtuososdk.internal.impl.workmanager;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.AssetRemover;
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.manifestparsing.DashPlaylistHandler;

import app.download.model.PushSessionState;

public final class WorkerFieldSetter {
    /**
     * Each setter is a plain assignment with no checks. A null argument clears the field, and a
     * call made after construction replaces the value that injection set.
     */
    public static void setContext(VirtuosoBaseWorker worker, Context context) {
        worker.context = context;
    }

    public static void setDataStore(VirtuosoBaseWorker worker, EngineAssetManager dataStore) {
        worker.dataStore = dataStore;
    }

    /**
     * workerTag is the value AdCleanupWorker hands to AdExpiryCleaner.
     */
    public static void setWorkerTag(VirtuosoBaseWorker worker, String workerTag) {
        worker.workerTag = workerTag;
    }

    public static void setPrefs(VirtuosoBaseWorker worker, EngServerSettings prefs) {
        worker.prefs = prefs;
    }

    public static void setTrustedClock(VirtuosoBaseWorker worker, PushSessionState trustedClock) {
        worker.trustedClock = trustedClock;
    }

    /**
     * cache is the AssetRemover that AssetDeleteWorker calls for its deletes.
     */
    public static void setCache(VirtuosoBaseWorker worker, AssetRemover cache) {
        worker.cache = cache;
    }

    public static void setManifestParser(VirtuosoBaseWorker worker, DashPlaylistHandler manifestParser) {
        worker.manifestParser = manifestParser;
    }

    public static void setRequestQueue(VirtuosoBaseWorker worker, SettingsRegistry requestQueue) {
        worker.requestQueue = requestQueue;
    }

    public static void setComponent(VirtuosoBaseWorker worker, EngSettings component) {
        worker.component = component;
    }
}
