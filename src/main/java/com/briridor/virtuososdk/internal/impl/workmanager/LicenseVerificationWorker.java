/*
 * Waits briefly for a trusted clock and, when prefs.getConnectTimeout2() returns 3, asks DrmStatus
 * for a fresh license error and acts on its code. Depending on that code, the work retries,
 * requests a delayed sync, or resumes downloads and notifies observers of the asset table. The
 * clock is stopped in finally whatever the outcome.
 */
package com.briridor.virtuososdk.internal.impl.workmanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.di.SdkHolder;

import app.drm.DrmStatus;
import app.download.model.PushSessionState;
import app.clock.Logger;

public class LicenseVerificationWorker extends VirtuosoBaseWorker
{
    /**
     * @see VirtuosoBaseWorker.VirtuosoBaseWorker
     */
    public LicenseVerificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork()
    {
        ListenableWorker.Result result;
        // A local that shadows the injected trustedClock field; it is taken from SdkHolder, and
        // only this instance is reset and stopped.
        PushSessionState trustedClock = null;
        try
        {
            // Default outcome: the code-4 branch and the other-nonzero branch leave it as failure.
            result = ListenableWorker.Result.failure();

            trustedClock = new SdkHolder().getCore();
            trustedClock.reset();
            if (!trustedClock.isActive())
            {
                trustedClock.getNext();
                // wait up to five seconds for the trusted clock
                int i = 5;
                // At most five one-second sleeps, so about five seconds. The loop ends early when
                // the clock turns active or the thread is interrupted, and the check below runs
                // either way.
                while (i > 0)
                {
                    --i;
                    try
                    {
                        Thread.sleep(1000);
                        if (trustedClock.isActive())
                        {
                            i = 0;
                        }

                    }
                    catch (InterruptedException e)
                    {
                        Logger.debug("Interrupt while waiting on trusted clock");
                        i = 0;
                    }
                }
            }

            // Any value other than 3 is treated as a passing license and returns success without
            // calling DrmStatus.
            if (prefs.getConnectTimeout2() == 3)
            {
                if( Logger.isLoggable(3) )
                    Logger.debug("Verifying license due to previous license error");

                DrmStatus.LicenseError ok = DrmStatus.newLicenseError();
                if (ok.getCode() == 10)
                {

                    if( Logger.isLoggable(3) )
                        Logger.debug("License - Same error after waiting for clock [LICENSE_FAIL_NON_TRUSTED_TIME] will reverify");
                    // Code 10 asks WorkManager to run this check again.
                    result = ListenableWorker.Result.retry();
                }
                else if (ok.getCode() == 4)
                {
                    if( Logger.isLoggable(3) )
                        Logger.debug("License - no license, forcing a delayed sync");
                    // Code 4 keeps failure and instead requests a sync with true and 120L.
                    ScheduledRequestWorker.requestSyncNow(context, true, 120L);
                }
                else if (ok.getCode() != 0)
                {
                    // Any other nonzero code saves prefs and fails, leaving recovery to a later
                    // sync.
                    prefs.save();

                    if( Logger.isLoggable(3) )
                        Logger.debug("License verification failed with error code: " + ok.getCode() + ", await next sync");
                }
                else
                {

                    if( Logger.isLoggable(3) )
                        Logger.debug("License verification passed on retry, continue normal operations");

                    // Code 0 resets credentials, queues a background download and notifies
                    // observers of the asset table before reporting success.
                    prefs.resetCredentials();
                    new WorkScheduler().scheduleDownloadInBackground();
                    context.getContentResolver().notifyChange(dataStore.getAssetTable().getContentUri(),null);
                    result = ListenableWorker.Result.success();
                }
            }
            else
            {

                if( Logger.isLoggable(3) )
                    Logger.debug("License now ok, no further actions");
                result = ListenableWorker.Result.success();
            }
        }
        catch (Exception e)
        {
            Logger.error("Error in license verification: " + e.getMessage(), e);
            // An exception anywhere in the check becomes a retry.
            result = ListenableWorker.Result.retry();
        }
        finally
        {
            if( trustedClock != null )
                trustedClock.stop();
        }

        return result;
    }
}
