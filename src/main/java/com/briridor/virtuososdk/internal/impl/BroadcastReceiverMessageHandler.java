/*
 * Dispatches each received broadcast to every registered handler whose set of intent filter hash
 * codes contains the intent's filterHashCode. Matching handlers run on a thread pool, and the
 * BroadcastReceiver.PendingResult is finished only after the last of them returns. onReceive
 * shares one AtomicInteger among the tasks it submits: each ReceiveTask increments it when
 * constructed and decrements it when done, and whichever decrement reaches zero calls finish().
 * Handlers and their codes are kept in concurrent sets, so registration can change while a
 * broadcast is being dispatched.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.clock.Logger;
import app.download.model.collections.ConcurrentHashSet;

import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.NamedThreadFactory;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class BroadcastReceiverMessageHandler {
    private final CnCThreadPoolExecutor executor;
    private final Set<BaseBroadcastHandler> handlers;
    private final int poolSize;

    /**
     * Subclasses implement handleMessage; the base only forwards intents whose filterHashCode was
     * registered. An optional ComponentName is stamped onto registered intents that lack one, so
     * the component becomes part of the hash they match on.
     */
    public static abstract class BaseBroadcastHandler {
        private final ComponentName _component;
        private final Set<Integer> _handledIntentCodes;
        
        /**
         * With a null component, registered intents keep whatever component they already carry,
         * possibly none.
         */
        public BaseBroadcastHandler(Intent... intents) {
            this(null, intents);
        }

        public BaseBroadcastHandler(Context context, Class<?> clazz, Intent... intents) {
            this(new ComponentName(context, clazz), intents);
        }

        /**
         * The code set is created before registerIntent runs, because registration writes into it.
         */
        public BaseBroadcastHandler(ComponentName component, Intent... intentArr) {
            this._handledIntentCodes = new ConcurrentHashSet<>();
            Logger.info("Constructing", new Object[0]);
            this._component = component;
            registerIntent(intentArr);
        }

        /**
         * Runs on a pool thread and checks the code again, because it may have been unregistered
         * between canHandleIntent in onReceive and the task starting; in that case handleMessage
         * is skipped and an error is logged.
         */
        private void handleReceive(Context context, Intent intent) {
            if (intent == null) {
                if (Logger.isLoggable(3)) {
                    Logger.warn("%s Cannot handle a null intent", getClass().getSimpleName());
                }
                return;
            }
            // filterHashCode covers action, data, type, categories, package and component but not
            // extras, so intents differing only in extras match the same registration.
            int hcode = intent.filterHashCode();
            if (this._handledIntentCodes.contains(Integer.valueOf(hcode))) {
                Logger.info("intent hashcode [%s] okay, calling impl [%s] to handle message for %s .", Integer.valueOf(hcode), getClass().getSimpleName(), intent.getAction());
                handleMessage(context, intent);
                Logger.info("intent hashcode [%s] %s handled by %s.", Integer.valueOf(hcode), intent.getAction(), getClass().getSimpleName());
                return;
            }
            Logger.error("%s intent hashcode [%s] for %s is not registered.", getClass().getSimpleName(), Integer.valueOf(hcode), intent.getAction());
        }

        public boolean canHandleIntent(Intent intent) {
            if (intent == null) {
                Logger.error("%s intent is null - cannot handle.", getClass().getSimpleName());
                return false;
            }
            int hcode = intent.filterHashCode();
            if (this._handledIntentCodes.contains(Integer.valueOf(hcode))) {
                return true;
            }
            if (Logger.isLoggable(2)) {
                Logger.debug("%s cannot handle %s with code: %s.", getClass().getSimpleName(), intent, Integer.valueOf(hcode));
            }
            return false;
        }

        protected abstract void handleMessage(Context context, Intent intent);

        /**
         * Afterwards the handler stays in any dispatcher set but matches nothing until intents are
         * registered again.
         */
        public void clear() {
            this._handledIntentCodes.clear();
        }

        public void registerIntent(Intent... intents) {
            if (intents != null) {
                if (Logger.isLoggable(2)) {
                    Logger.debug("%s Trying to add [%s] intents.", getClass().getSimpleName(), Integer.valueOf(intents.length));
                }
                int addCount = 0;
                for (int i = 0; i < intents.length; i++) {
                    Intent intent = intents[i];
                    // setComponent changes the caller's Intent object itself. A received intent
                    // then matches only if it carries that same component, since the component
                    // feeds the hash.
                    if (intent.getComponent() == null) {
                        intent.setComponent(this._component);
                    }
                    int hcode = intent.filterHashCode();
                    // A duplicate code is not added again and is not counted; for example,
                    // registering the same intent twice counts once.
                    if (this._handledIntentCodes.add(Integer.valueOf(hcode))) {
                        Logger.info("%s Added hash[%s] for %s.", getClass().getSimpleName(), Integer.valueOf(hcode), intent);
                        addCount++;
                    } else {
                        Logger.info("%s Ignored hash %s for %s.", getClass().getSimpleName(), Integer.valueOf(hcode), intent);
                    }
                }
                if (Logger.isLoggable(2)) {
                    Logger.debug("%s Managed to add [%s] intents.", getClass().getSimpleName(), Integer.valueOf(addCount));
                }
            }
        }

        public void unregisterIntent(Intent... intents) {
            if (intents != null) {
                if (Logger.isLoggable(2)) {
                    Logger.debug("%s Trying to remove [%s] intents.", getClass().getSimpleName(), Integer.valueOf(intents.length));
                }
                int remCount = 0;
                for (int i = 0; i < intents.length; i++) {
                    Intent intent = intents[i];
                    // No component is stamped here. A fresh intent without the component hashes
                    // differently from one stamped at registration and fails to remove, while
                    // passing the same Intent objects works because registration already set their
                    // component.
                    int hcode = intent.filterHashCode();
                    if (this._handledIntentCodes.remove(Integer.valueOf(hcode))) {
                        Logger.info("%s removed hash[%s] for %s.", getClass().getSimpleName(), Integer.valueOf(hcode), intent);
                        remCount++;
                    } else {
                        Logger.error("%s Failed removing hash[%s] for %s. Registered????", getClass().getSimpleName(), Integer.valueOf(hcode), intent);
                    }
                }
                if (Logger.isLoggable(2)) {
                    Logger.debug("%s Managed to remove [%s] intents.", getClass().getSimpleName(), Integer.valueOf(remCount));
                }
            }
        }
    }

    /**
     * Counts itself into the shared counter on construction rather than when it starts running, so
     * the count is already up before submit returns.
     */
    abstract class ReceiveTask implements Runnable {
        private AtomicInteger pendingCount;
        private BaseBroadcastHandler handler;
        private BroadcastReceiver.PendingResult result;

        abstract Context getContext();

        abstract Intent getIntent();

        ReceiveTask(BaseBroadcastHandler handler, BroadcastReceiver.PendingResult result, AtomicInteger pendingCount) {
            this.handler = handler;
            this.result = result;
            this.pendingCount = pendingCount;
            pendingCount.incrementAndGet();
        }

        @Override
        public void run() {
            if (Logger.isLoggable(2)) {
                Logger.debug("trying task for [%s] handler.", this.handler.getClass().getSimpleName());
            }
            try {
                this.handler.handleReceive(getContext(), getIntent());
            } catch (Throwable th) {
                Logger.exception("handler[%s] failed handling intent: %s", new Object[] { this.handler.getClass().getSimpleName(), getIntent().getAction(), th});
            } finally {
                try {
                    if (this.pendingCount.decrementAndGet() == 0) {
                        if (Logger.isLoggable(2)) {
                            Logger.debug("Finishing pending result " + this.result.toString());
                        }
                        this.result.finish();
                    }
                } catch (IllegalStateException e2) {
                    Logger.error("Illegal state on broadcast finishing broadcast receiver");
                }
            }
        }
    }

    public BroadcastReceiverMessageHandler() {
        this(1);
    }

    public BroadcastReceiverMessageHandler(int parallelPoolSize) {
        this.handlers = new ConcurrentHashSet<>();
        // Values below 1 become 1; for example, both the no-argument constructor and an argument
        // of 0 give a pool size of 1.
        this.poolSize = Math.max(1, parallelPoolSize);
        this.executor = new CnCThreadPoolExecutor(1, this.poolSize, new NamedThreadFactory("msg_handler"));
    }

    /**
     * Each handler's codes are cleared before the set is emptied, so a handler registered again
     * later starts with no intents.
     */
    public void clear() {
        for (BaseBroadcastHandler handler : this.handlers) {
            handler.clear();
        }
        this.handlers.clear();
    }

    /**
     * result must be non-null: it is finished either here, when nothing matches, or by the last
     * task to complete.
     */
    public void onReceive(Context context, Intent intent, BroadcastReceiver.PendingResult result) {
        Logger.info("checking handlers[total:%s] for handling of : %s ", Integer.valueOf(this.handlers.size()), intent);
        // Starts at 1 so the result cannot be finished before every task has been submitted.
        AtomicInteger finishTask = new AtomicInteger(1);
        for (BaseBroadcastHandler handler : this.handlers) {
            if (handler.canHandleIntent(intent)) {
                if (Logger.isLoggable(2)) {
                    Logger.debug("found handler[%s] for intent : %s", handler.getClass().getSimpleName(), intent.getAction());
                }
                // The anonymous task captures context and intent from this call, so each submitted
                // task carries its own broadcast.
                this.executor.submit(new ReceiveTask(handler, result, finishTask) {
                    @Override
                    Context getContext() {
                        return context;
                    }

                    @Override
                    Intent getIntent() {
                        return intent;
                    }
                });
            }
        }
        // With no match, the counter goes from 1 to 0 here and the result finishes at once. With
        // two matches it goes 1, then 3 after both tasks are built, then 2 here, and the second
        // task to finish takes it to 0 and calls finish.
        if (finishTask.decrementAndGet() == 0) {
            if (Logger.isLoggable(3)) {
                Logger.warn("no handler found for intent : %s", intent);
            }
            result.finish();
        }
    }

    /**
     * A handler already in the set is ignored and not counted; passing the same handler twice adds
     * it once.
     */
    public void registerMessageHandler(BaseBroadcastHandler... handlers) {
        if (handlers != null) {
            if (Logger.isLoggable(2)) {
                Logger.debug("Trying to add [%s] handlers.", Integer.valueOf(handlers.length));
            }
            int added = 0;
            for (int i = 0; i < handlers.length; i++) {
                BaseBroadcastHandler handler = handlers[i];
                if (this.handlers.add(handler)) {
                    added++;
                    Logger.info("Added handler[%s].", handler.getClass().getSimpleName());
                } else {
                    Logger.info("Ignored handler[%s].", handler.getClass().getSimpleName());
                }
            }
            if (Logger.isLoggable(2)) {
                Logger.debug("Managed to add [%s] handlers. Total registered now %s", Integer.valueOf(added), Integer.valueOf(this.handlers.size()));
            }
        }
    }

    /**
     * Tasks already submitted for a removed handler still run, and the handler keeps its
     * registered intent codes.
     */
    public void unregisterMessageHandler(BaseBroadcastHandler... handlers) {
        if (handlers != null) {
            if (Logger.isLoggable(2)) {
                Logger.debug("Trying to remove [%s] handlers.", Integer.valueOf(handlers.length));
            }
            int removed = 0;
            for (int i = 0; i < handlers.length; i++) {
                BaseBroadcastHandler handler = handlers[i];
                if (this.handlers.remove(handler)) {
                    removed++;
                    Logger.info("removed handler[%s].", handler.getClass().getSimpleName());
                } else {
                    Logger.error("Failed removing handler[%s]. Registered????", handler.getClass().getSimpleName());
                }
            }
            if (Logger.isLoggable(2)) {
                Logger.debug("Managed to remove [%s] handlers. Total registered now %s", Integer.valueOf(removed), Integer.valueOf(this.handlers.size()));
            }
        }
    }
}
