/*
 * Wires the SDK's object graph: the Builder takes an AppInfoModule and defaults the core and store
 * modules, the constructor runs initialize to chain the factory providers, and each inject method
 * fills a target's fields through its setter class. Most providers are wrapped in DoubleCheck, so
 * each builds its object on the first get and returns that same object afterwards, one per
 * injector. Objects from the create helpers are built anew on every call and are not shared
 * between targets. Every provider is assigned in initialize, so any inject method can run once
 * build returns.
 */
package com.briridor.virtuososdk.di;

import android.content.Context;

import app.download.model.PushSessionState;
import app.storage.EventStore;

import com.briridor.virtuososdk.autodownload.PlaylistAutoDownloader;
import com.briridor.virtuososdk.autodownload.PlaylistManagerFactory;
import com.briridor.virtuososdk.database.impl.provider.SettingsStore;
import com.briridor.virtuososdk.database.impl.provider.SettingsStoreFactory;
import com.briridor.virtuososdk.diagnostics.ConnectivityChecker;
import com.briridor.virtuososdk.diagnostics.ConnectivityReceiver;
import com.briridor.virtuososdk.diagnostics.ConnectivityReceiverFactory;
import com.briridor.virtuososdk.diagnostics.ContextFactory;
import com.briridor.virtuososdk.download.IntentBroadcaster;
import com.briridor.virtuososdk.interfaces.toolkit.AssetAdProvider;
import com.briridor.virtuososdk.interfaces.toolkit.AssetAdProviderFactory;
import com.briridor.virtuososdk.interfaces.toolkit.ClientFactory;
import com.briridor.virtuososdk.interfaces.toolkit.ContentAssetManager;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBoxInjector;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoServer;
import com.briridor.virtuososdk.internal.impl.AdParserFactory;
import com.briridor.virtuososdk.internal.impl.AdParserFactoryImpl;
import com.briridor.virtuososdk.internal.impl.BackplaneSyncManager;
import com.briridor.virtuososdk.internal.impl.BackplaneSyncManagerFactory;
import com.briridor.virtuososdk.internal.impl.ObserverBridgeFactory;
import com.briridor.virtuososdk.internal.impl.ObserverServiceBridge;
import com.briridor.virtuososdk.internal.impl.RegistryInstanceFactory;
import com.briridor.virtuososdk.internal.impl.RegistryInstanceImpl;
import com.briridor.virtuososdk.internal.impl.ServerSettingsFactory;
import com.briridor.virtuososdk.internal.impl.ServerSettingsImpl;
import com.briridor.virtuososdk.internal.impl.workmanager.VirtuosoBaseWorker;
import com.briridor.virtuososdk.internal.impl.workmanager.WorkerFieldSetter;
import com.briridor.virtuososdk.manager.ContentDeleter;
import com.briridor.virtuososdk.manager.ContentDeleterFactory;
import com.briridor.virtuososdk.manager.ParsingManager;
import com.briridor.virtuososdk.manager.ParsingManagerFactory;
import com.briridor.virtuososdk.manifestparsing.DashPlaylistHandler;
import com.briridor.virtuososdk.manifestparsing.ManifestProcessorFactory;
import com.briridor.virtuososdk.service.ServiceFieldAccessor;
import com.briridor.virtuososdk.service.ServiceInstanceProvider;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.service.VirtuosoServiceFieldSetters;
import com.briridor.virtuososdk.utility.ServiceClock;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SdkInjectorImpl implements SdkInjector {
    /**
     * Yields the package string from AppInfoModule; it is also injected as the content box's
     * server URL and the worker's tag.
     */
    private Provider<String> appInfoProvider;

    private Provider<Context> contextProvider;

    /**
     * Yields the RegistryInstanceImpl that SdkState stores as manager, workers get as request
     * queue and the service gets as download engine.
     */
    private Provider<RegistryInstanceImpl> registryProvider;

    private Provider<ServerSettingsImpl> serverSettingsProvider;

    private Provider<PushSessionState> coreProvider;

    private Provider<SettingsStore> databaseProvider;

    private Provider<EventStore> storeProvider;

    private Provider<ObserverServiceBridge> implProvider;

    private Provider<AssetAdProvider> toolkitProvider;

    private Provider<PlaylistAutoDownloader> downloadProvider;

    private Provider<ConnectivityReceiver> clientProvider;

    private Provider<ConnectivityChecker> eventProvider;

    /**
     * Assigned in initialize without DoubleCheck, so no caching is added here; it serves only as
     * an input to the manifest and backplane factories.
     */
    private Provider<ContentAssetManager> boxProvider;

    /**
     * Yields the AdParserFactoryImpl, used only as an input to the manifest processor factory.
     */
    private Provider<AdParserFactoryImpl> workerProvider;

    private Provider<DashPlaylistHandler> manifestProvider;

    private Provider<ParsingManager> managerProvider;

    private Provider<ContentDeleter> requestProvider;

    private Provider<BackplaneSyncManager> utilityProvider;

    /**
     * Sets all thirteen SdkState fields. registry gets a new ContentAssetManager from
     * createToolkit, so each SdkState holds its own asset manager, while the other twelve values
     * are this injector's cached singletons.
     */
    private SdkState fillSdkState(SdkState sdkState) {
    SdkStateSetter.setAppInfo(sdkState, appInfoProvider.get());
    SdkStateSetter.setContext(sdkState, contextProvider.get());
    SdkStateSetter.setCore(sdkState, coreProvider.get());
    SdkStateSetter.setSettings(sdkState, databaseProvider.get());
    SdkStateSetter.setServerInfo(sdkState, serverSettingsProvider.get());
    SdkStateSetter.setManager(sdkState, registryProvider.get());
    SdkStateSetter.setStore(sdkState, storeProvider.get());
    SdkStateSetter.setRegistry(sdkState, createToolkit());
    SdkStateSetter.setObserver(sdkState, toolkitProvider.get());
    SdkStateSetter.setDownload(sdkState, clientProvider.get());
    SdkStateSetter.setHandler(sdkState, utilityProvider.get());
    SdkStateSetter.setScheduler(sdkState, downloadProvider.get());
    SdkStateSetter.setConfig(sdkState, implProvider.get());
    return sdkState;
  }

    /**
     * Sets only core, which is the same cached PushSessionState the other targets receive.
     */
    private SdkHolder fillHolder(SdkHolder sdkHolder) {
    SdkHolderSetter.setCore(sdkHolder, coreProvider.get());
    return sdkHolder;
  }

    /**
     * Builds a new ContentAssetManager from ten cached dependencies on each call. The fill methods
     * and the createUtility, createDownload and createServiceHelper helpers each call it, so one
     * fillContentBox call yields two separate instances: one set directly and one inside its
     * ServiceClock.
     */
    private ContentAssetManager createToolkit() {
    return new ContentAssetManager(contextProvider.get(), appInfoProvider.get(), databaseProvider.get(), serverSettingsProvider.get(), registryProvider.get(), storeProvider.get(), implProvider.get(), toolkitProvider.get(), downloadProvider.get(), coreProvider.get());
  }

    /**
     * Combines cached singletons with three freshly built helpers: VirtuosoServer, ServiceClock
     * and ContentAssetManager. The setter names do not match the injected types; for example the
     * EventStore goes in as the scheduler.
     */
    private VirtuosoContentBox fillContentBox(VirtuosoContentBox virtuosoContentBox) {
    VirtuosoContentBoxInjector.setServerUrl(virtuosoContentBox, appInfoProvider.get());
    VirtuosoContentBoxInjector.setAssetStore(virtuosoContentBox, registryProvider.get());
    VirtuosoContentBoxInjector.setEventListener(virtuosoContentBox, createContentHelper());
    VirtuosoContentBoxInjector.setStorage(virtuosoContentBox, coreProvider.get());
    VirtuosoContentBoxInjector.setSessionManager(virtuosoContentBox, databaseProvider.get());
    VirtuosoContentBoxInjector.setConfig(virtuosoContentBox, createUtility());
    VirtuosoContentBoxInjector.setAssetManager(virtuosoContentBox, createToolkit());
    VirtuosoContentBoxInjector.setEventSink(virtuosoContentBox, clientProvider.get());
    VirtuosoContentBoxInjector.setTracker(virtuosoContentBox, eventProvider.get());
    VirtuosoContentBoxInjector.setScheduler(virtuosoContentBox, storeProvider.get());
    return virtuosoContentBox;
  }

    /**
     * The worker's trusted clock is the cached PushSessionState and its data store is a fresh
     * ContentAssetManager; every other value is a cached singleton shared by all workers.
     */
    private VirtuosoBaseWorker fillWorker(VirtuosoBaseWorker virtuosoBaseWorker) {
    WorkerFieldSetter.setContext(virtuosoBaseWorker, contextProvider.get());
    WorkerFieldSetter.setWorkerTag(virtuosoBaseWorker, appInfoProvider.get());
    WorkerFieldSetter.setComponent(virtuosoBaseWorker, databaseProvider.get());
    WorkerFieldSetter.setDataStore(virtuosoBaseWorker, createToolkit());
    WorkerFieldSetter.setPrefs(virtuosoBaseWorker, serverSettingsProvider.get());
    WorkerFieldSetter.setRequestQueue(virtuosoBaseWorker, registryProvider.get());
    WorkerFieldSetter.setManifestParser(virtuosoBaseWorker, manifestProvider.get());
    WorkerFieldSetter.setCache(virtuosoBaseWorker, requestProvider.get());
    WorkerFieldSetter.setTrustedClock(virtuosoBaseWorker, coreProvider.get());
    return virtuosoBaseWorker;
  }

    /**
     * Each createServiceHelper call builds its own helper, so the local and public proxy configs
     * receive two distinct objects built from the same inputs.
     */
    private VirtuosoClientHTTPService fillHttpService(VirtuosoClientHTTPService virtuosoClientHTTPService) {
    ServiceFieldAccessor.setAppContext(virtuosoClientHTTPService, contextProvider.get());
    ServiceFieldAccessor.setLocalProxyConfig(virtuosoClientHTTPService, createServiceHelper());
      ServiceFieldAccessor.setPublicProxyConfig(virtuosoClientHTTPService, createServiceHelper());
    return virtuosoClientHTTPService;
  }

    /**
     * Builds three fresh helpers per call: IntentBroadcaster, ServiceClock and
     * ContentAssetManager. managerProvider is read only here.
     */
    private VirtuosoService fillService(VirtuosoService virtuosoService) {
    VirtuosoServiceFieldSetters.setServiceState(virtuosoService, clientProvider.get());
    VirtuosoServiceFieldSetters.setServiceLifecycle(virtuosoService, eventProvider.get());
    VirtuosoServiceFieldSetters.setIntentBroadcaster(virtuosoService, createDownload());
    VirtuosoServiceFieldSetters.setScheduler(virtuosoService, coreProvider.get());
    VirtuosoServiceFieldSetters.setResourceProvider(virtuosoService, databaseProvider.get());
    VirtuosoServiceFieldSetters.setServiceClock(virtuosoService, createUtility());
    VirtuosoServiceFieldSetters.setDownloadEngine(virtuosoService, registryProvider.get());
    VirtuosoServiceFieldSetters.setSettingsStore(virtuosoService, createToolkit());
    VirtuosoServiceFieldSetters.setEventStore(virtuosoService, storeProvider.get());
    VirtuosoServiceFieldSetters.setDownloaderState(virtuosoService, serverSettingsProvider.get());
    VirtuosoServiceFieldSetters.setServiceStateStore(virtuosoService, managerProvider.get());
      VirtuosoServiceFieldSetters.setProgressListener(virtuosoService, downloadProvider.get());
    return virtuosoService;
  }

    public static Builder builder() {
    return new Builder();
  }

    /**
     * Order matters: each factory is handed the current field values at create time, so a Provider
     * field must be assigned before any later line passes it, or that factory would hold null and
     * fail on get.
     */
    private void initialize(AppInfoModule holderParam, CoreModule coreModuleParam, StoreModule storeModuleParam) {
    // appInfo and context both come from the same AppInfoModule; DoubleCheck keeps the first
    // result, so the package lookup and the null check run once per injector.
    this.appInfoProvider = DoubleCheck.provider(AppInfoStringFactory.create(holderParam));
    this.contextProvider = DoubleCheck.provider(AppInfoContextFactory.create(holderParam));
    this.registryProvider = DoubleCheck.provider(RegistryInstanceFactory.create(contextProvider));
    this.serverSettingsProvider = DoubleCheck.provider(ServerSettingsFactory.create(contextProvider, appInfoProvider));
    // coreModuleParam is always a new CoreModule, because the Builder has no setter for it.
    this.coreProvider = DoubleCheck.provider(CoreProvideFactory.create(coreModuleParam, contextProvider));
    this.databaseProvider = DoubleCheck.provider(SettingsStoreFactory.create(contextProvider, appInfoProvider, registryProvider));
    this.storeProvider = DoubleCheck.provider(StoreProvideFactory.create(storeModuleParam, contextProvider));
    this.implProvider = DoubleCheck.provider(ObserverBridgeFactory.create(contextProvider));
    this.toolkitProvider = DoubleCheck.provider(AssetAdProviderFactory.create(contextProvider, appInfoProvider));
    // implProvider is passed as a raw Provider, which skips the compile-time generic check against
    // the factory's parameter, so any type mismatch would surface only at runtime as a
    // ClassCastException.
    this.downloadProvider = DoubleCheck.provider(PlaylistManagerFactory.create(contextProvider, appInfoProvider, (Provider) implProvider, coreProvider));
    this.clientProvider = DoubleCheck.provider(ConnectivityReceiverFactory.create(contextProvider));
    this.eventProvider = DoubleCheck.provider(ContextFactory.create(contextProvider));
    this.boxProvider = ClientFactory.create(contextProvider, appInfoProvider, (Provider) databaseProvider, (Provider) serverSettingsProvider, (Provider) registryProvider, storeProvider, (Provider) implProvider, (Provider) toolkitProvider, (Provider) downloadProvider, coreProvider);
    this.workerProvider = DoubleCheck.provider(AdParserFactory.create(contextProvider));
    // Depends on boxProvider and workerProvider, which must therefore be assigned on the lines
    // above.
    this.manifestProvider = DoubleCheck.provider(ManifestProcessorFactory.create(contextProvider, appInfoProvider, (Provider) databaseProvider, (Provider) boxProvider, (Provider) workerProvider, storeProvider));
    this.managerProvider = DoubleCheck.provider(ParsingManagerFactory.create(contextProvider, appInfoProvider, manifestProvider));
    this.requestProvider = DoubleCheck.provider(ContentDeleterFactory.create(contextProvider, appInfoProvider, storeProvider));
    // Assigned last because it depends on boxProvider, serverSettingsProvider, registryProvider
    // and storeProvider.
    this.utilityProvider = DoubleCheck.provider(BackplaneSyncManagerFactory.create(contextProvider, appInfoProvider, (Provider) serverSettingsProvider, (Provider) registryProvider, storeProvider, (Provider) boxProvider, coreProvider));
  }

    /**
     * Builds one helper from a fresh ContentAssetManager plus seven cached singletons; it is typed
     * as Object, so the receiving setters determine how it is used.
     */
    private Object createServiceHelper() {
    return ServiceInstanceProvider.create(createToolkit(), contextProvider.get(), coreProvider.get(), databaseProvider.get(), registryProvider.get(), storeProvider.get(), toolkitProvider.get(), downloadProvider.get());
  }

    /**
     * Returns a new ServiceClock on each call, each wrapping its own fresh ContentAssetManager.
     */
    private ServiceClock createUtility() {
    return new ServiceClock(appInfoProvider.get(), contextProvider.get(), registryProvider.get(), databaseProvider.get(), createToolkit());
  }

    /**
     * Returns a new IntentBroadcaster with its own ContentAssetManager; only fillService uses it.
     */
    private IntentBroadcaster createDownload() {
    return new IntentBroadcaster(contextProvider.get(), appInfoProvider.get(), serverSettingsProvider.get(), registryProvider.get(), storeProvider.get(), coreProvider.get(), createToolkit(), downloadProvider.get());
  }

    /**
     * Returns a new VirtuosoServer built only from context, app info and server settings; only
     * fillContentBox uses it.
     */
    private VirtuosoServer createContentHelper() {
    return new VirtuosoServer(contextProvider.get(), appInfoProvider.get(), serverSettingsProvider.get());
  }

    /**
     * Private, so instances come only from Builder.build, which guarantees non-null modules before
     * initialize runs.
     */
    private SdkInjectorImpl(AppInfoModule holderParam, CoreModule coreModuleParam, StoreModule storeModuleParam) {
    this.initialize(holderParam, coreModuleParam, storeModuleParam);
  }

    @Override
    public void injectWorker(VirtuosoBaseWorker virtuosoBaseWorker) {
    fillWorker(virtuosoBaseWorker);
  }

    /**
     * Reached from the SdkState constructor, so every SdkState field is set before that
     * constructor returns.
     */
    @Override
    public void injectSdkState(SdkState sdkState) {
        fillSdkState(sdkState);
    }

    @Override
    public void injectHolder(SdkHolder sdkHolder) {
        // Reached from the SdkHolder constructor, which therefore returns with core already set.
        fillHolder(sdkHolder);
    }

    @Override
    public void injectContentBox(VirtuosoContentBox virtuosoContentBox) {
        fillContentBox(virtuosoContentBox);
    }

    @Override
    public void injectHttpService(VirtuosoClientHTTPService virtuosoClientHTTPService) {
        fillHttpService(virtuosoClientHTTPService);
    }

    @Override
    public void injectService(VirtuosoService virtuosoService) {
        fillService(virtuosoService);
    }

    /**
     * Only the AppInfoModule can be supplied; build always creates the core and store modules
     * itself.
     */
    public static final class Builder {
        private AppInfoModule holder;
        private CoreModule coreModule;
        private StoreModule storeModule;

        private Builder() {}

        /**
         * Throws IllegalStateException when setHolder was never called. Each call creates a new
         * injector with its own DoubleCheck providers, so two builds yield separate singletons.
         */
        public SdkInjector build() {
            if (holder == null) {
                throw new IllegalStateException(AppInfoModule.class.getCanonicalName() + " must be set");
            }
            if (coreModule == null) {
                this.coreModule = new CoreModule();
            }
            if (storeModule == null) {
                this.storeModule = new StoreModule();
            }
            return new SdkInjectorImpl(holder, coreModule, storeModule);
        }

        public Builder setHolder(AppInfoModule holder) {
            // A null module is rejected here with a NullPointerException, instead of waiting for
            // build.
            this.holder = Preconditions.checkNotNull(holder);
            return this;
        }
    }
}
