package com.briridor.virtuososdk.client;

/**
 * The observers a client registers with {@link Virtuoso#registerObserver(Observers.IObserver)}. The content box
 * calls them as queue, engine, backplane and connectivity events arrive.
 */
public final class Observers {

    private Observers() {
    }

    /** Any observer the SDK accepts. */
    public interface IObserver {
    }

    /** Download queue events. */
    public interface IQueueObserver extends IObserver {
        void queueUpdated();

        void downloadStarted(IIdentifier file);

        void downloadProgress(IIdentifier file);

        void downloadComplete(IIdentifier file);

        void downloadError(IIdentifier file);

        void manifestParseFailed(String file);
    }

    /** Engine, settings and asset lifecycle events. */
    public interface IEngineObserver extends IObserver {
        void downloadEngineStatusDidChange(int status);

        void settingChanged(int flags);

        void settingsError(int flags);

        void backplaneUpdated(int flags);

        void assetDeleted(String uuid, String assetId);

        void assetExpired(IIdentifier file);

        void assetLicenseRetrieved(IIdentifier file, boolean failed);

        void engineDidNotStart(String reason);

        void proxyPortUpdated();
    }

    /** Completion of backplane requests. */
    public interface IBackplaneObserver extends IObserver {
        void requestComplete(int callbackType, int result, String details);
    }

    /** Network connectivity changes. */
    public interface IConnectivityObserver extends IObserver {
        void networkConnected(INetworkCapabilities capabilities);

        void networkDisconnected(INetworkCapabilities capabilities);

        void networkChanged(INetworkCapabilities capabilities);
    }
}
