/*
 * Keeps one process-wide registry that maps each monitored directory path to a PathWatcher, which
 * is an Android FileObserver that re-creates its directory and its dependant directories when they
 * are deleted. startMonitoring checks and creates the directories under the manager lock, then
 * builds a PathWatcher whose constructor blocks until everything is verified and watched. A
 * self-deletion event on any watcher runs ensureWatching again: stop observing, re-create missing
 * directories, start observing. Each watcher stops its dependants when it stops, so stopMonitoring
 * on the root watchers also releases every dependant observer.
 */
package com.briridor.virtuososdk.diagnostics;

import android.os.FileObserver;
import android.text.TextUtils;

import java.io.File;
import java.util.Enumeration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import app.clock.Logger;
import app.clock.StorageManager;

/**
 * Watch manager that monitors directories and their dependant directories,
 * re-creating any of them that get deleted.
 */
public class FileWatchManager {

    /**
     * Counts constructor runs and is only logged; through InstanceHolder it is expected to reach
     * one.
     */
    private static int instanceCount = 0;

    /**
     * Thread safety
     */
    ReentrantLock lock = new ReentrantLock();

    /**
     * Keyed by the exact monitoredPath string passed to startMonitoring, so two spellings of the
     * same directory become two entries.
     */
    private ConcurrentHashMap<String,PathWatcher> watchers;

    private class PathWatcher extends FileObserver{

        /**
         * Directory this watcher guards; verify creates it when it is missing.
         */
        String path;
        /**
         * Child watchers keyed by their path, built before the parent first runs ensureWatching
         * and walked by verify, startWatching and stopWatching.
         */
        ConcurrentHashMap<String,PathWatcher>dependants = new ConcurrentHashMap<String,FileWatchManager.PathWatcher>();
        /**
         * Mirrors whether the underlying FileObserver is attached, so repeated start or stop calls
         * do nothing.
         */
        AtomicBoolean watching = new AtomicBoolean(false);
        /**
         * Result of the last check that this path and all dependants exist; startWatching refuses
         * to attach while it is false.
         */
        AtomicBoolean verified = new AtomicBoolean(false);
        /**
         * Loop counter for ensureWatching, reset to zero at the start of each run.
         */
        AtomicInteger failures = new AtomicInteger(0);
        /**
         * Serialises ensureWatching between the constructor and observer-thread events; being
         * reentrant, a nested call on the same thread does not deadlock.
         */
        ReentrantLock pathLock = new ReentrantLock();
        /**
         * Log label only: the root keeps "0" and dependant i becomes "0_i".
         */
        String tag ="0";

        /**
         * Blocks in ensureWatching until the path and all dependants exist and are watched, or
         * three tries have failed.
         */
        public PathWatcher(String path,String... dependants) {
            // The root watcher also listens for DELETE of entries inside it, but onEvent acts only
            // on DELETE_SELF.
            super(path, (DELETE | DELETE_SELF));
            this.path = path;

            for (int i = 0 ;i<dependants.length;i++){

                // Dependants are created with the private constructor and no further dependants,
                // so they do not run ensureWatching here; the root's ensureWatching starts them.
                PathWatcher watcher = new PathWatcher(i, dependants[i]);
                this.dependants.put(dependants[i], watcher);
            }

            ensureWatching();
        }

        /**
         * Dependant constructor: watches only DELETE_SELF and does not block, unlike the public
         * one.
         */
        private PathWatcher(int index,String path,String... dependants)
        {
            super(path, (DELETE_SELF));
            this.path = path;
            tag+="_"+index;

            for (int i = 0 ;i<dependants.length;i++){

                PathWatcher watcher = new PathWatcher(i, dependants[i]);
                this.dependants.put(dependants[i], watcher);
            }
        }

        /**
         * The tag argument names the caller and is used only for logging.
         */
        private boolean verify(String tag)
        {
            if (Logger.isLoggable(3))
                Logger.debug("Verification request from %s for %s with path: %s", TextUtils.isEmpty(tag) ? "null": tag, this.tag,path);

            if (Logger.isLoggable(3))
                Logger.debug("Verifying dependants for: %s", this.tag);
            boolean depValid = true;
            Enumeration<PathWatcher>elements = dependants.elements();
            while (elements.hasMoreElements())
            {
                PathWatcher dep = elements.nextElement();
                // Every dependant is checked even after one fails, so all missing directories get
                // a creation attempt in one pass.
                if (!dep.verify(this.tag))
                {
                    Logger.warn("Verification of dependant %s with path:  %s  FAILED", dep.tag, dep.path);
                    depValid = false;
                }
            }
            //now check for the main one
            File check = new File(path);
            if (!check.exists())
            {
                if (Logger.isLoggable(3))
                    Logger.debug("path for %s does not exist creating", this.tag );
                // StorageManager.ensureDirectory is trusted to create the directory; a false
                // result marks this watcher unverified.
                boolean created = StorageManager.ensureDirectory(new File(path));
                if (Logger.isLoggable(3))
                    Logger.debug("main path creation returned: %s", created );

                depValid = depValid && created;
            }

            verified.set(depValid);

            return depValid;
        }

        /**
         * Detaches first so re-creating directories is not observed as events, then re-checks,
         * then re-attaches only if verification passed.
         */
        void refresh(){


            if (Logger.isLoggable(3))
                Logger.debug("+ %s with path: %s", tag,path );

            stopWatching();
            verify(tag);

            startWatching();

            if (Logger.isLoggable(3))
                Logger.debug("- %s with path: %s", tag,path );
        }

        void ensureWatching(){

            if (Logger.isLoggable(3))
                Logger.debug("+ %s with path: %s", tag,path );

            try {

                pathLock.lock();

                // Retries with no delay, and returns once the path is both verified and watched
                // or three tries have failed (a directory that can't be created again).
                failures.set(0);
                do
                {
                    // Example: if the path cannot be created, refresh runs with failures going 1,
                    // 2, then 3, and the loop stops after the third refresh.
                    refresh();

                } while ((!verified.get() || !watching.get()) && failures.incrementAndGet() < 3);
            } finally {
                pathLock.unlock();
            }
        }

        @Override
        public void onEvent(int event, String path) {

            if (Logger.isLoggable(3))
                Logger.debug("%s Received event %s for %s", tag,event,path );

            // DELETE events for entries inside the root are only logged; only removal of the
            // watched directory itself triggers recovery.
            if (event == FileObserver.DELETE_SELF)
            {
                if (Logger.isLoggable(3))
                    Logger.debug("%s Received a Self Deletion event for %s", tag,path );

                // Runs on the FileObserver thread and blocks it while the directory is re-created
                // and re-watched.
                ensureWatching();
            }
        }

        @Override
        public void startWatching() {

            if (Logger.isLoggable(3))
                Logger.debug(" %s with path: %s", tag,this.path );

            // Guard so repeated starts from refresh and the dependant loop do not attach the
            // observer twice.
            if (watching.get())
            {
                if (Logger.isLoggable(3))
                    Logger.debug("Already watching %s with path: %s will return NOOP.", tag,this.path );
                return;
            }

            if (!verified.get())
            {
                if (Logger.isLoggable(3))
                    Logger.debug("Cannot watch - not verified %s with path: %s will return NOOP.", tag,this.path );
                return;
            }
            // attach to actual path
            super.startWatching();
            watching.set(true);
            // verify dependants
            Enumeration<PathWatcher>elements = dependants.elements();
            while (elements.hasMoreElements())
            {
                PathWatcher dep = elements.nextElement();
                // Dependants that are detached or unverified get their own retry loop, so one
                // failing child does not stop the parent from attaching.
                if (!dep.watching.get() || !dep.verified.get())
                    dep.ensureWatching();
            }
            // finally check our path exists
            verified.set(new File(path).exists());
        }

        @Override
        public void stopWatching() {
            // Also keeps the recursive stop from repeating on watchers that are already detached.
            if (!watching.get())
            {
                if (Logger.isLoggable(3))
                    Logger.debug("Already not watching %s with path: %s will return NOOP.", tag,this.path );
                return;
            }
            if (Logger.isLoggable(3))
                Logger.debug("stopwatching %s with path: %s", tag,this.path );
            super.stopWatching();
            watching.set(false);

            Enumeration<PathWatcher>elements = dependants.elements();
            while (elements.hasMoreElements())
            {
                // Stops each dependant recursively so no child observer stays attached after its
                // parent stops.
                elements.nextElement().stopWatching();
            }
        }
    }


    /**
     *  Holder class for singleton getInstance
    */
    private static class InstanceHolder {
        /**
         * Built on first getInstance through class initialisation, which the JVM makes thread
         * safe.
         */
        public static final FileWatchManager instance = new FileWatchManager();
    }

    /**
     * Assumes the path is registered; stopMonitoring only passes keys taken from the map.
     */
    private void stopWatchingPath(String path)
    {
        PathWatcher watcher =watchers.get(path);
        watcher.stopWatching();
    }

    private void startWatchingPath(String path,String... dependants)
    {
        // Removing and stopping any earlier watcher first means only the new watcher observes the
        // path after a repeat call.
        PathWatcher previous = watchers.remove(path);
        if (previous != null)
            previous.stopWatching();
        // Blocking call: the PathWatcher constructor finishes its ensureWatching before the
        // watcher is stored.
        watchers.put(path, new PathWatcher(path,dependants));
    }

    private boolean ensurePathExists(File path)
    {
        boolean success = path.exists();
        if (!success)
        {
            if (Logger.isLoggable(3))
                Logger.debug("The path '%s' does not yet exist - creating", path.getAbsolutePath());
            success = StorageManager.ensureDirectory(path);
            // A directory that exists after the attempt counts as success even if ensureDirectory
            // reported false, for example when something else created it meanwhile.
            if(success || path.exists())
                success=true;
            if (!success&& Logger.isLoggable(3))
                Logger.debug("The path '%s' does not exist after creation - create failed", path.getAbsolutePath());
        }
        return success;
    }

    /**
     * Singleton method used to get the FileWatchManager instance
     * @return The FileWatchManager instance
     */
    public static FileWatchManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Main public method used to start monitoring a directory and its dependant directories.
     * @param monitoredPath The directory to monitor
     * @param dependants The dependant directories
     * @return false if the path is not a directory or a dependant path could not be created, true otherwise
     */
    public boolean startMonitoring(String monitoredPath, String... dependants)
    {
        try {
            lock.lock();

            // isMonitored takes the same reentrant lock the caller already holds; an existing
            // entry does not stop the method, it is replaced below.
            if(isMonitored(monitoredPath) && Logger.isLoggable(3))
                Logger.debug("The path '%s' already monitored. return true", monitoredPath);

            File monitoredDir = new File(monitoredPath);
            // isDirectory is false for a path that does not exist, so monitoring needs the main
            // directory to exist already.
            if (!monitoredDir.isDirectory())
            {
                if ( Logger.isLoggable(3))
                    Logger.debug("The path '%s' is not for a directory. return false", monitoredPath);
                return false;
            }
            if (!ensurePathExists(monitoredDir) && Logger.isLoggable(3))
                Logger.debug("Could not create main file path. return false");

            // Stops at the first dependant that cannot be created, leaving any earlier watcher for
            // the path in place.
            for (int i =0;i< dependants.length;i++)
            {
                File dependantDir = new File(dependants[i]);
                if(!ensurePathExists(dependantDir))
                {
                    if ( Logger.isLoggable(3))
                        Logger.debug("Could not create dependant path '%s'. returning false", dependants[i]);
                    return false;
                }
            }

            startWatchingPath(monitoredPath, dependants);
        }
        finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * Main public method used to stop monitoring all monitored directories.
     */
    public void stopMonitoring()
    {
        try{
            lock.lock();
            // Each root stop also stops its dependants, and the map is emptied afterwards so later
            // isMonitored calls return false.
            for(String s : watchers.keySet()) {
                stopWatchingPath(s);
            }
            watchers.clear();
        }finally {
            lock.unlock();
        }

    }

    /**
     * Helper method to check if a path is already monitored
     * @param monitoredPath The path to check
     * @return true if the path is monitored
     */
    public boolean isMonitored(String monitoredPath)
    {
        try {
            lock.lock();
            // The lock makes the check consistent with startMonitoring and stopMonitoring, which
            // change the map under it.
            Set<String> monitored = watchers.keySet();
            return monitored.contains(monitoredPath);
        } finally {
            lock.unlock();
        }
    }


    /**
     * Private constructor to enforce singleton pattern.
     */
    private FileWatchManager() {
        ReentrantLock lock = new ReentrantLock();
        instanceCount++;
        if(Logger.isLoggable(3))
            Logger.debug("Instantiated %s times", instanceCount);
        // Thread-safe map, so PathWatcher code and the manager can read it without holding the
        // manager lock.
        watchers = new ConcurrentHashMap<String, PathWatcher>();
    }
}
