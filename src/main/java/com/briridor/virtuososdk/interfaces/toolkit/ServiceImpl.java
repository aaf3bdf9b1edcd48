package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import app.clock.Logger;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.ServiceException;
import com.briridor.virtuososdk.ipc.ServiceBinderInterface;
import com.briridor.virtuososdk.service.VirtuosoService;

/**
 * Implementation for IService interface
 */
class ServiceImpl implements IService {

    private final Context mContext;
    /**
     * Written by the connection callbacks, which Android runs on the main thread, and read by
     * callers on worker threads.
     */
    protected ServiceBinderInterface mService = null;
    private boolean mBound;
    private boolean mBindRequested;
    private IConnectionObserver mObserver;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (Logger.isLoggable(3)) Logger.debug("Service Connected: " + name.getClassName());
            // Connections for any other component are logged and otherwise ignored.
            if (VirtuosoService.class.getName().equals(name.getClassName())) {
                mService = ServiceBinderInterface.RemoteStub.asInterface(service);

                // A null proxy leaves mBound unchanged and the observer is not told of a
                // connection.
                if (mService == null) {
                	Logger.warn("service null");
                } else {
                    mBound = true;

                    if (mObserver != null) {
                        mObserver.connected();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (Logger.isLoggable(3)) Logger.debug("Service Disconnected: " + name.getClassName());

            // After this, getStatus returns 1 and the other calls raise ServiceException until the
            // service connects again.
            mService = null;
            mBound = false;

            if (mObserver != null) {
                mObserver.disconnected();
            }
        }
    };

    ServiceImpl(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is invalid");
        }

        // The application context keeps the binding independent of the caller's component
        // lifetime.
        mContext = context.getApplicationContext();
    }

    @Override
    public void setConnectionObserver(IConnectionObserver observer) {
        mObserver = observer;
    }

    /**
     * Bind to the SDK service.
     * <p>
     * You should make sure to call {@link #unbind()} when the service is no longer needed.
     * <p>
     * Returns true if the service is already bound; does not call to system service.
     * </p>
     * @return true  if successful call to binding, false if service is not available or binding fails.
     */
    @Override
    public synchronized boolean bind() {
        // bindService returning true sets mBound before onServiceConnected supplies mService, so
        // until that callback arrives each call here binds again.
        if (!mBound || mService == null) {
            Intent startIntent = new Intent(mContext, VirtuosoService.class);
            startIntent.setAction(Common.serviceStartAction);
            mBound = mContext.bindService(startIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            if (mBound) {
                mBindRequested = true;
            }
        }
        // True means the bind request was accepted; the proxy may still be null until the
        // observer's connected() is called.
        return mBound;
    }

    /**
     * Unbind from service. Should be called after any use.
     */
    @Override
    public synchronized void unbind() {
        // Keyed on the accepted bind request, so a bind still waiting for its callback or one
        // whose service disconnected is also undone here.
        if (mBindRequested) {
            mContext.unbindService(mServiceConnection);
            mService = null;
            mBound = false;
            mBindRequested = false;
        }
    }

    /**
     * Get the bound state of this service to a given context. Clients should check this before
     * making any requests to the service, or handle ServiceException exceptions appropriately.
     *
     * @return true  if bound.
     */
    @Override
    public boolean isBound() {
        // Not synchronized; it can be true while mService is still null.
        return mBound;
    }

    /**
     * Get the current status of the service's work queue.
     * <p>
     * This must be called from a worker thread.
     * </p>
     *
     * @return the status reported by the service, or 1 if not bound
     * @throws ServiceException if the service has died.
     */
    @Override
    public synchronized int getStatus() throws ServiceException {
        try {
            // mBound can be true with mService still null; that case lands in the
            // NullPointerException branch.
            if (mBound) {
                return mService.getStatus();
            } else {
                return 1;
            }
        } catch (RemoteException e) {
            if (Logger.isLoggable(3))
                Logger.debug("RPC failure on requesting status", e);
            // Remote failures and a missing proxy both reach callers as ServiceException.
            throw new ServiceException(e.getMessage(), e);
        } catch (NullPointerException e) {
            if (Logger.isLoggable(3))
                Logger.debug("Service null while requesting status");
            throw new ServiceException("Service is not connected", e);
        }
    }

    /**
     * Pause any downloads that are currently executing
     *
     * This must be called from a worker thread.
     *
     * @throws ServiceException if the service has died.
     */
    @Override
    public void pauseDownloads() throws ServiceException {
        try {
            // No bound check here: a null proxy raises NullPointerException, which becomes a
            // ServiceException.
            mService.pauseDownloads();
        } catch (RemoteException e) {
            if (Logger.isLoggable(3))
                Logger.debug("RPC failure on requesting pauseDownloads", e);
            throw new ServiceException(e.getMessage(), e);
        } catch (NullPointerException e) {
            if (Logger.isLoggable(3))
                Logger.debug("Service null while requesting pauseDownloads");
            throw new ServiceException("Service is not connected", e);
        }
    }

    /**
     * Resume downloads
     *
     * This must be called from a worker thread
     *
     * @throws ServiceException if the service has died.
     */
    @Override
    public void resumeDownloads() throws ServiceException {
        try {
            mService.resumeDownloads();
        } catch (RemoteException e) {
            if (Logger.isLoggable(3))
                Logger.debug("RPC failure on requesting resumeDownloads", e);
            throw new ServiceException(e.getMessage(), e);
        } catch (NullPointerException e) {
            if (Logger.isLoggable(3))
                Logger.debug("Service null while requesting resumeDownloads");
            throw new ServiceException("Service is not connected", e);
        }
    }

    /**
     * Returns the overall throughput of the service
     *
     * This must be called from a worker thread.
     */
    public double getOverallThroughput() throws ServiceException {
        try {
            // Same mapping as the other calls: RemoteException is wrapped with its message, a null
            // proxy as "Service is not connected".
            return mService.getOverallThroughput();
        } catch (RemoteException e) {
            if (Logger.isLoggable(3))
                Logger.debug("RPC failure on requesting throughput", e);
            throw new ServiceException(e.getMessage(), e);
        } catch (NullPointerException e) {
            if (Logger.isLoggable(3))
                Logger.debug("Service null while requesting throughput");
            throw new ServiceException("Service is not connected", e);
        }
    }

    /**
     * Returns the windowed throughput of the service
     *
     * This must be called from a worker thread.
     */
    public double getWindowedThroughput() throws ServiceException {
        try {
            return mService.getWindowedThroughput();
        } catch (RemoteException e) {
            if (Logger.isLoggable(3))
                Logger.debug("RPC failure on requesting throughput", e);
            throw new ServiceException(e.getMessage(), e);
        } catch (NullPointerException e) {
            if (Logger.isLoggable(3))
                Logger.debug("Service null while requesting throughput");
            throw new ServiceException("Service is not connected", e);
        }
    }

    /**
     * Returns the current throughput of the service
     *
     * This must be called from a worker thread.
     */
    public double getCurrentThroughput() throws ServiceException {
        try {
            return mService.getCurrentThroughput();
        } catch (RemoteException e) {
            if (Logger.isLoggable(3))
                Logger.debug("RPC failure on requesting throughput", e);
            throw new ServiceException(e.getMessage(), e);
        } catch (NullPointerException e) {
            if (Logger.isLoggable(3))
                Logger.debug("Service null while requesting throughput");
            throw new ServiceException("Service is not connected", e);
        }
    }
}
