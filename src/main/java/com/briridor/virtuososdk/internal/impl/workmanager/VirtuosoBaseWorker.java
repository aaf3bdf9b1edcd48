/*
 * Base for the SDK's synchronous workers. Its constructor initializes the SDK, takes the shared
 * dependency-injection component or builds one when none exists, and injects the protected fields,
 * so subclasses can use them in doWork.
 */
package com.briridor.virtuososdk.internal.impl.workmanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.di.AppInfoModule;
import com.briridor.virtuososdk.di.SdkInjector;
import com.briridor.virtuososdk.di.SdkInjectorImpl;
import com.briridor.virtuososdk.internal.interfaces.AssetRemover;
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.manifestparsing.DashPlaylistHandler;
import com.briridor.virtuososdk.utility.CommonUtil;

import javax.inject.Inject;
import javax.inject.Named;

import app.download.model.PushSessionState;

public abstract class VirtuosoBaseWorker extends Worker
{
    /**
     * Intent extra name and value that PermissionResetWorker puts on its foreground-notification
     * intent.
     */
    static final public String NOTIFICATION_START_REASON_NAME = "notification_start_reason";
    static final public int PERMISSION_RESET_START_REASON = 1;

    /**
     * Set by injectWorker in the constructor, or by WorkerFieldSetter, which assigns them directly
     * from the same package.
     */
    @Inject protected EngineAssetManager dataStore;
    @Inject protected @Named("workerTag") String workerTag;
    @Inject protected EngServerSettings prefs;
    @Inject protected PushSessionState trustedClock;
    @Inject protected AssetRemover cache;
    @Inject protected DashPlaylistHandler manifestParser;
    @Inject protected SettingsRegistry requestQueue;
    @Inject protected Context context;
    @Inject protected EngSettings component;

    public VirtuosoBaseWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams)
    {
        super(appContext, workerParams);
        // initialize the SDK in order to get the DI component
        CommonUtil.initializeSdk(getApplicationContext());
        SdkInjector diComponent = CommonUtil.getDiComponent();
        // no component available yet, build one for this worker
        if (diComponent == null) {
            // A component built here serves only this injection; nothing in this constructor
            // stores it for later workers.
            diComponent = SdkInjectorImpl.builder().setHolder(new AppInfoModule(appContext)).build();
        }
        // Injection runs last in the constructor, so every field is set before WorkManager can
        // call doWork.
        diComponent.injectWorker(this);

    }

}
