/*
 * Serves the binder interface of the download service: it starts and cancels one background
 * download task, pauses and resumes downloading, and reports throughput and status from the
 * service's download controller. Everything except cancellation goes through the VirtuosoService
 * given to setService, and returns 0, does nothing or reports status 3 while that service is null.
 * The task's future lives in a static field guarded by a static lock, so across all instances a
 * new task is refused while one is pending. The task's outcome reaches the caller's ReportCallback
 * on a single-thread executor, which then clears the future.
 */
package com.briridor.virtuososdk.service;

import android.os.RemoteException;

import app.clock.Logger;
import com.briridor.virtuososdk.internal.impl.binding.ServiceBinder.BindResult;
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadController;
import com.briridor.virtuososdk.ipc.ReportCallback;
import com.briridor.virtuososdk.ipc.ServiceBinderInterface;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implementation of download binder.
 */
class BackgroundDownloadBinder extends ServiceBinderInterface.RemoteStub {
    
    // Executor for worker result callbacks
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Null until setService runs; startForegroundIfAvailable dereferences it without a check and
     * is only called after startBackgroundDownload has tested it.
     */
    private VirtuosoService service;
    
    /**
     * Used with worker to help sequence / manage callbacks
     */
    private static final Object workerLock = new Object();
    
    /**
     * Used to track background download request
     */
    private static ListenableFuture<BindResult> workerFuture;
    
    /**
     * Base constructor
     */
    public BackgroundDownloadBinder() {
    }
    
    
    /**
     * Helper method to handle reporting of failures on worker
     */
    private void reportFailure(final ReportCallback callback, final BindResult result) {
        // A failing callback call is only logged, so a client that can no longer be reached never
        // makes the binder method itself throw.
        try {
            callback.onError(result.status, result.message);
        } catch (RemoteException e) {
            Logger.error("Issue reporting failure from worker callback: " + e.getMessage());
        } 
    }
    
    /**
     * Helper method to handle reporting of successes on worker
     */
    private void reportSuccess(final ReportCallback callback, final BindResult result) {
        try {
            callback.onResult(result.status, result.message);
        } catch (RemoteException e) {
            Logger.error("Issue reporting success from worker callback: " + e.getMessage());
        } 
    }    

    /**
     * True only when the service accepted and was switched into foreground;
     * startBackgroundDownload then refuses the background task.
     */
    private boolean startForegroundIfAvailable() {
        // switch to foreground mode if the service allows it
        if (service.canEnterForeground(false)) {
            service.enterForeground();
            return true;
        }
        return false;
    }
    
    
    /**
     * Reports status 0 whenever a future existed, even if cancel(true) returned false because the
     * task had already finished, and status 6 otherwise; the callback that started the task learns
     * of the cancellation separately, as status 7 from the completion listener.
     */
    @Override
    public void cancelBackgroundDownload(final ReportCallback callback) throws RemoteException {
        boolean resultFound = false; 
        synchronized (workerLock) {
            if (workerFuture != null) {
                boolean result = workerFuture.cancel(true);
                resultFound = true;
                if (Logger.isLoggable(3)){
                    Logger.debug("Background cancel request result: " + result);
                }
            }                            
        }
        
        // report something sensible to callback
        if (resultFound) {
            reportSuccess(callback, new BindResult(0, "OK"));
        } else {
            final BindResult result = new BindResult(6, "Cannot cancel download, not running");
            reportFailure(callback, result);
        }    
    }

    /**
     * Each of the three throughput getters returns one controller source's rate, or 0 while the
     * service or controller is missing: overall reads the progress source, windowed the storage
     * quota source, current the cell quota source.
     */
    @Override
    public double getOverallThroughput() throws RemoteException {
        if (service == null) {
            return 0;
        }
        final DownloadController dp = service.getDownloadController();
        if (dp == null) {
            return 0;
        }
        return dp.getProgressSource().getRate();
    }

    /**
     * Starts from the controller's error count, or 1 with no controller, then maps 6 to 1 when the
     * device registry reports downloader state 4: 6 with state 4 gives 1, 6 with state 2 stays 6.
     * An exception from the registry leaves the value unchanged.
     */
    @Override
    public int getStatus() {
        if (service == null) {
            return 0;
        }
        final DownloadController dp = service.getDownloadController();
        int state = dp != null ? dp.getErrorCount() : 1;
        try {
            if (state == 6) {
                if (service.deviceRegistry.getDownloaderState() == 4) {
                    state = 1;
                }
            }
        } catch (Exception e) {/* not interested */}
        return state;
    }

    @Override
    public double getWindowedThroughput() throws RemoteException {
        if (service == null) {
            return 0;
        }
        final DownloadController dp = service.getDownloadController();
        if (dp == null) {
            return 0;
        }
        return dp.getStorageQuotaSource().getRate();
    }

    @Override
    public double getCurrentThroughput() throws RemoteException {
        if (service == null) {
            return 0;
        }
        final DownloadController dp = service.getDownloadController();
        if (dp == null) {
            return 0;
        }
        return dp.getCellQuotaSource().getRate();
    }

    /**
     * Pauses the service, then the controller, then persists downloader_init_state as 2, which
     * resumeDownloads overwrites with 1.
     */
    @Override
    public void pauseDownloads() throws RemoteException {
        if (service == null) {
            return; 
        }
        if (Logger.isLoggable(3)){
            Logger.debug("pauseDownloads");
        }
        // pause download controller
        service.pauseDownloading();
        
        final DownloadController dp = service.getDownloadController();
        if (dp != null) {
            dp.pause();            
        }
        // commit any persistence
        service.registry.setValue("downloader_init_state", "2");
    }

    @Override
    public void resumeDownloads() throws RemoteException {
        if (service == null) {
            return;
        }
        if (Logger.isLoggable(3)){
            Logger.debug("resumeDownloads");
        }
 
        // start foreground if we are in a suitable state
        final EngServerSettings setting = service.deviceRegistry;
        // Foreground is restored only for downloader state 1 with foreground required, and the
        // service leaves pause only for pause state 3; the controller is then cleared.
        if(setting.getDownloaderState() == 1 && setting.isForegroundRequired()) {
            service.resumeForegroundOnResume();
        }
        if (setting.getPauseState() == 3) {
            service.resumeFromPause(true, false);
        }
 
        final DownloadController dp = service.getDownloadController();
        if (dp != null) {
            dp.clear();
        }
        // commit any persistence
        service.registry.setValue("downloader_init_state", "1");
    }


    public void setService(final VirtuosoService s) {
        service = s;
    }
    
    /**
     * Refuses with status 3 without a service, 4 after moving the service into foreground, or 5
     * while a worker future is pending; otherwise it starts the task for mode and reports the
     * outcome through the callback when the future completes.
     */
    @Override
    public void startBackgroundDownload(final ReportCallback callback, final int mode) throws RemoteException {

        if (service == null) {
            Logger.error("BackgroundDownloadRequest arrived at binder interface without service access");
            final BindResult result = new BindResult(3, "Service unavailable");
            reportFailure(callback, result);
            return;
        }
        
        // switch to foreground mode when it is available
        if (VirtuosoService.foregroundModeAvailable.get()) {
            if (startForegroundIfAvailable()){
                if (Logger.isLoggable(3)) {
                    Logger.debug("Background download requested when foreground service available");
                }
                final BindResult result = new BindResult(4, "Foreground available");
                reportFailure(callback, result);
                return;
            }
        }

        synchronized (workerLock) {
            if (workerFuture != null) {
                if (Logger.isLoggable(3)) {
                    Logger.debug("Background download requested when download already ongoing");
                }
                final BindResult result = new BindResult(5, "Foreground available");
                reportFailure(callback, result);
                return;                
            }
            try {
                // The future is stored and its listener added while workerLock is held, so even if
                // the future is already done, the listener's finally block waits for this block to
                // exit before clearing the field.
                workerFuture = service.startDownloadTask(mode);
                workerFuture.addListener(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Cancellation is reported through onResult as status 7, not through
                            // onError.
                            if (workerFuture.isCancelled()) {
                                // we've been asked to cancel so just report something sensible
                                final BindResult result = new BindResult(7, "Cancelled");
                                reportSuccess(callback, result);
                            } else {
                                // The worker's own BindResult becomes the success report; a failed
                                // task arrives as ExecutionException and is reported as status 2
                                // with its message.
                                final BindResult result = workerFuture.get();
                                reportSuccess(callback, result);
                            }
                        } catch(InterruptedException e) {
                            Logger.warn("Issue fetching result for downloader worker" + e.getMessage());
                            reportFailure(callback, new BindResult(2, e.getMessage()));
                        } catch (ExecutionException e) {
                            Logger.warn("Issue fetching result for downloader worker" + e.getMessage());
                            reportFailure(callback, new BindResult(2, e.getMessage()));
                        } finally {
                            // Cleared in finally for every outcome, which is what lets the next
                            // startBackgroundDownload proceed.
                            synchronized(workerLock) {
                                workerFuture = null;
                            }
                        }
                    }
                },  executor);
            } catch (Throwable t) {
                //report the exception and rethrow it as a RemoteException
                Logger.error("Exception handled in starting background downloading request. Background downloads will not work: " + t.getMessage());
                // RemoteException passes through unchanged; any other throwable becomes the cause
                // of a new RemoteException, so only RemoteException leaves this block.
                if (t instanceof RemoteException) {
                    throw (RemoteException)t;
                }
                final RemoteException re = new RemoteException();
                re.initCause(t);
                throw re;
            }
        }
    }
}
