/*
 * Turns the service's report over IPC into one BindResult future, and watches the remote binder so
 * that its death counts as an error. linkDeath is called with the binder before the action runs.
 * Whichever of onResult, onError or a failed link comes first settles the future; later reports
 * leave it unchanged, because a settled Guava future ignores further sets.
 */
package com.briridor.virtuososdk.internal.impl.binding;

import android.os.IBinder;
import android.os.RemoteException;

import com.briridor.virtuososdk.ipc.ReportCallback;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.NoSuchElementException;

public class BinderCallback extends ReportCallback.Stub {
    /**
     * Routes the binder's death into onError with code 1, so a dead service settles the future
     * like any reported error.
     */
    public static class BinderDeathRecipient implements IBinder.DeathRecipient {
        private final BinderCallback owner;

        public BinderDeathRecipient(BinderCallback owner) {
            this.owner = owner;
        }

        @Override
        public void binderDied() {
            owner.onError(1, "Binder died");
        }
    }

    private IBinder binder;
    private final SettableFuture<ServiceBinder.BindResult> future;
    private final IBinder.DeathRecipient deathRecipient;

    public BinderCallback() {
        binder = null;
        future = SettableFuture.create();
        deathRecipient = new BinderDeathRecipient(this);
    }

    private void unlinkDeath() {
        if (binder != null) {
            try {
                // Android throws NoSuchElementException when the recipient is not linked, such as
                // after a failed linkToDeath, so it is ignored.
                binder.unlinkToDeath(deathRecipient, 0);
            } catch(NoSuchElementException ex) {}
        }
    }

    private void failWith(Throwable ex) {
        future.setException(ex);
        unlinkDeath();
    }

    @Override
    public void onResult(int resultCode, String resultText) {
        future.set(new ServiceBinder.BindResult(resultCode, resultText));
        unlinkDeath();
    }

    @Override
    public void onError(int resultCode, String resultText) {
        // Unlink from the binder once the error has been reported
        future.set(new ServiceBinder.BindResult(resultCode, resultText, true));
        unlinkDeath();
    }

    public ListenableFuture<ServiceBinder.BindResult> getFuture() {
        return future;
    }

    public void linkDeath(IBinder binder) {
        this.binder = binder;

        try {
            // A RemoteException here means the binder is already dead; the future then fails with
            // an exception instead of holding a BindResult.
            binder.linkToDeath(deathRecipient, 0);
        } catch (RemoteException ex) {
            failWith(ex);
        }
    }
}
