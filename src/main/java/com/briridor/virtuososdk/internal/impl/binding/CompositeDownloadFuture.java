/*
 * A BindResult future whose completion waits on any number of Boolean latches made with newLatch.
 * While any latch is open, complete stores the result. Each latch carries a direct listener that
 * retries complete with the stored result, so the future is set when the last latch finishes. A
 * successful result is then changed to status 7 unless every latch ended true and uncancelled.
 */
package com.briridor.virtuososdk.internal.impl.binding;

import app.clock.Logger;

import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;

public class CompositeDownloadFuture extends AbstractFuture<ServiceBinder.BindResult>{
	private ArrayList<SettableFuture<Boolean>> latches;
	private ServiceBinder.BindResult pendingResult = null;

	/**
	 * Runs on the thread that finishes a latch and does nothing until complete has stored a
	 * result.
	 */
	private Runnable pendingDelivery = new Runnable() {
		public void run() {
			if (pendingResult != null) {
				complete(pendingResult);
			}
		}
	};
	
	private synchronized boolean allLatchesDone() {
		for(SettableFuture<Boolean> latch : latches) {
			if (!latch.isDone() && !latch.isCancelled())
				return false;
		}
		
		return true;
	}
	
	private CompositeDownloadFuture() {
		latches = new ArrayList<>();
	}
	
	public static CompositeDownloadFuture create() {
		return new CompositeDownloadFuture();
	}
	
	/**
	 * Sets every open latch to true, which lets a stored successful result pass the check
	 * unchanged.
	 */
	public void releaseLatches() {
		for(SettableFuture<Boolean> latch : latches) {
			if (!latch.isDone() && !latch.isCancelled()) {
				latch.set(true);
			}
		}
	}
	
	public SettableFuture<Boolean> newLatch() {
		SettableFuture<Boolean> latch = SettableFuture.create();
		latch.addListener(pendingDelivery, MoreExecutors.directExecutor());
		latches.add(latch);
		return latch;
	}
	
	public synchronized boolean complete(ServiceBinder.BindResult result) {
		if (allLatchesDone()) {
			pendingResult = null;
		} else {
			// Returning true here only means the result was accepted for later delivery.
			pendingResult = result;
			return true;
		}

		// Only a successful, non-error result is checked against the latch outcomes
		if (!result.isError && result.status == 0) {
            boolean checkPassed = true;

            // With two latches set to true and false, the loop stops at the second and the result
            // becomes status 7.
            try {
                for (SettableFuture<Boolean> latch : latches) {
                    if (!latch.isCancelled() && latch.get()) continue;

                    checkPassed = false;
                    break;
                }
            } catch (Exception e) {
                Logger.warn("Get throws exception while checking latch states");
                checkPassed = false;
            }

            if (!checkPassed) {
                result = new ServiceBinder.BindResult(7,
                        "Secondary downloader not finished");
            }
        }
		
		// With no latches at all, the result is set at once; a future that is already set or
		// cancelled makes this return false.
		return super.set(result);
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Cancelling the open latches fires their listeners, but any retried complete finds this
		// future cancelled and sets nothing.
		boolean cancelled = super.cancel(mayInterruptIfRunning);
		for(SettableFuture<Boolean> latch : latches) {
			if (!latch.isDone() && !latch.isCancelled()) {
				latch.cancel(true);
			}
		}
		return cancelled;
	}
}
