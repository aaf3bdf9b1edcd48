package com.briridor.virtuososdk.internal.interfaces.concurrent;

import app.clock.Logger;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A specialised implementation of ReentrantLock enabling the lock to await specific conditions
 * via a predicate and optional Finalizer provider
 */
public class CnCReentrantLock extends ReentrantLock {

    /**
     * Shared provider whose finalizer is null, so release() on such a condition only signals.
     */
    private static final FinalizerProvider NO_FINALIZER = new FinalizerProvider() {
        @Override
        public Finalizer getFinalizer() {
            return null;
        }
    };

    /**
     * The finalizer is an interface that can be optionally implemented and triggered via a calling thread
     * when a condition has been released. It may be required that a condition is set up, awaited, and flagged as complete
     * sometime in the future.
     */
    public interface Finalizer {
        void finish();
    }

    /**
     * Interface to provide an accessor for the finalizer
     */
    public interface FinalizerProvider {
        Finalizer getFinalizer();
    }

    /**
     *  Predicate with generic function test() to determine if a condition has been met
     *
     * @param <T> The signature of the predicate test() method
     */

    public interface Predicate<T> {
        boolean test(T t);
    }

    /**
     * PredicateCondition which can be anticipated to be awaited on a specific predicate and released if that predicate test has passed
     */
    public interface PredicateCondition<T> extends Condition, FinalizerProvider
    {
        void awaitOn(T arg) throws InterruptedException;
        void release();
    }

    /**
     *
     * @param predicate Get a predicate condition on a specific predicate
     * @return A predicate condition instance
     */
    public PredicateCondition condition(Predicate predicate)
    {
        // The finalizer is fixed when the condition is created, because the provider is asked only
        // once.
        return conditionWithProvider(predicate, NO_FINALIZER);
    }

    /**
     * Get a predicate condition with a specific predicate and a particular finalizer provider.
     *
     * @param predicate The predicate to bind the condition to
     * @param finish A provider for the finalizer retrieval.
     * @return A condition that will not be released until the predicate test succeeds. Upon release the finalization interface via finish() will be invoked to do
     * any extra actions, and then the condition will be signalled.
     */
    public PredicateCondition conditionWithProvider(Predicate predicate, FinalizerProvider finish)
    {
        // finish must not be null; getFinalizer() is called here, and later changes in the
        // provider are never seen.
        return createCondition(predicate, finish.getFinalizer());
    }

    /**
     * Create the actual predicate condition.
     */
    public PredicateCondition createCondition(Predicate predicate, Finalizer finish)
    {
        // This must call super.newCondition(). this.newCondition() is overridden to lead back
        // here, so calling it would recurse without end.
        return new PredicateConditionImpl(super.newCondition(), predicate, finish);
    }

    @Override
    public Condition newCondition() {
        // Overridden so that every condition from this lock is a PredicateCondition, including
        // those from plain callers. With a null predicate, await() waits once for a signal, like
        // an ordinary Condition.
        return condition(null);
    }

    /**
     * PredicateConditionImpl implements the PredicateCondition interface. Its functionality is largely forwarded to an underlying {@link java.util.concurrent.locks.Condition}
     */
    private class PredicateConditionImpl<T> implements PredicateCondition<T>
    {
        private final Condition condition;
        private final Predicate<T> predicate;
        private final Finalizer finalizer;

        /**
         * Construct a new implementation instance of the Condition with predicate and finalizer step.
         */
        PredicateConditionImpl(Condition condition, Predicate predicate, Finalizer finalizer)
        {
            this.condition = condition;
            this.predicate = predicate;
            this.finalizer = finalizer;
        }

        @Override
        public void release() {
            // Runs the finalizer, if any, and then wakes at most one waiter. The caller must hold
            // the lock.
            finalizeWith(finalizer);
        }

        @Override
        public void await() throws InterruptedException {
            // Uses a null argument, so a predicate given here must accept null.
            awaitPredicate(predicate, null);
        }

        /**
         * Causes the current thread to wait until the predicate passes its test check, or,
         * without a predicate, until it is signalled.
         *
         * @param arg argument for the predicate.
         */
        @Override
        public void awaitOn(T arg) throws InterruptedException {
            awaitPredicate(predicate, arg);
        }

        @Override
        public long awaitNanos(long nanosTimeout) throws InterruptedException {
            // The timed and uninterruptible waits ignore the predicate and go straight to the
            // underlying condition.
            return condition.awaitNanos(nanosTimeout);
        }
        @Override
        public void awaitUninterruptibly() {
            condition.awaitUninterruptibly();
        }
        @Override
        public boolean awaitUntil(Date deadline) throws InterruptedException {
            return condition.awaitUntil(deadline);
        }
        @SuppressWarnings("unchecked")
        public void awaitPredicate(Predicate<T> predicate, T t) throws InterruptedException {
            // The predicate is re-tested after every wake-up, so spurious wake-ups, or signals
            // while it still fails, put the thread back to waiting. The caller must hold the lock,
            // as Condition.await requires.
            while (predicate != null && !predicate.test(t)) {
                Logger.log("Awaiting on predicate");
                condition.await();
            }
            // With no predicate there is nothing to re-test, so the thread waits for exactly one
            // signal or wake-up.
            if(predicate == null) {
                Logger.log("Awaiting on unknown predicate");
                condition.await();
            } else {
                Logger.log("predicate released");
            }
        }

        public void finalizeWith(Finalizer finalizer)
        {
            if(finalizer != null) {
                Logger.log("finalizing predicate");
                // The finalizer runs before the signal, so the woken thread sees its effects when
                // it re-tests its predicate.
                finalizer.finish();
            } else
            {
                Logger.log("no predicate to finalize");
            }
            signal();
        }

        @Override
        public void signal() {
            condition.signal();
        }

        @Override
        public void signalAll() {
            condition.signalAll();
        }

        @Override
        public boolean await(long time, TimeUnit unit) throws InterruptedException {
            return condition.await(time, unit);
        }

        @Override
        public Finalizer getFinalizer() {
            return null;
        }
    }
}
