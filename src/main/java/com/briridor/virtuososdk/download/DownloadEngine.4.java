package com.briridor.virtuososdk.download;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import app.download.model.DownloadableAsset;
import app.download.model.SegmentRecord;
import app.net.tls.TlsSocketFactory;
import app.storage.EventStore;
import app.sdk.core.util.BroadcastHelper;
import app.clock.Logger;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.diagnostics.MemoryStats;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SegmentCursor;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.internal.interfaces.concurrent.PriorityTask;
import com.briridor.virtuososdk.internal.interfaces.download.CleanupListener;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadController;
import com.briridor.virtuososdk.internal.interfaces.downloader.DownloadEventListener;
import com.briridor.virtuososdk.internal.interfaces.download.SessionListener;
import com.briridor.virtuososdk.internal.interfaces.downloader.ThroughputMeasure;
import com.briridor.virtuososdk.utility.CommonUtil;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSocketFactory;

public final class DownloadEngine implements DownloadController, EngineCallback, RejectedExecutionHandler {
    private final AtomicReference<DownloadThread> pendingThread = new AtomicReference<DownloadThread>(null);
	private boolean paused = false;
    private TlsSocketFactory keyStore = null;
    private final List<Message> pendingMessages = new ArrayList<Message>();
    private final Object messageLock = new Object();

    public static final class DownloadBlockReason
    {
    	static String blockReasonName(int reason)
    	{
    		switch (reason)
            {
				case 0x00000000:
					return "DOWNLOAD_ALLOWED";
				case 0x00000001:
					return "DOWNLOAD_BLOCKED_CELL";
				case 0x00000002:
					return "DOWNLOAD_BLOCKED_BATTERY";
				case 0x00000003:
					return "DOWNLOAD_BLOCKED_HEADROOM";
				case 0x00000004:
					return "DOWNLOAD_BLOCKED_STORAGE";
				case 0x00000005:
					return "DOWNLOAD_BLOCKED_PAUSED";
				case 0x00000006:
					return "DOWNLOAD_BLOCKED_AUTHENTICATION";
				case 0x00000007:
					return "DOWNLOAD_BLOCKED_WIFI";
                case 0x00000008:
                    return "DOWNLOAD_BLOCKED_MAX_ASSETS_REACHED";
                case 0x00000009:
                    return "DOWNLOAD_BLOCKED_ASSET_EXPIRED";
                // Codes outside 0 to 9 map to INVALID_BLOCK.
                default:
                    return "INVALID_BLOCK";
            }
    	}
    }

    public static class DownloadFlags
    {
        private volatile boolean active = false;
        int attempts = 0;
        int retries = 0;
        
        /**
         * Synchronized so that the three fields are cleared together for other synchronized
         * callers.
         */
        synchronized void reset()
        {
            active = false;
            attempts = 0;
            retries = 0;
        }
        public synchronized boolean isActive() {return active;}
        public synchronized void setActive(boolean active) {this.active = active;}
    }
    
    private static class ByteCounter
    {
        boolean active = false;
        long bytes = 0;
        int count = 0;
        public synchronized void addBytes(long bytes)
        {
            this.bytes += bytes;
        }
    }

    /**
     * Measures throughput in megabits per second over the time bytes were added.
     */
    static class ThroughputMeter implements ThroughputMeasure
    {
        private double bytes = 0.0;
        private long elapsed = 0L;
        private long lastTime = 0L;
        private long resetInterval;

        ThroughputMeter()
        {
            resetInterval = Long.MAX_VALUE;
        }

        @Override
        public double getThroughput()
        {
            long elapsedMs = elapsed;
            // Integer division drops partial seconds, so less than 1000 ms of measured time
            // reports 0.0, and 1999 ms counts as 1 second.
            long seconds = elapsedMs / 1000L;
            if (seconds > 0L)
            {
                // Dividing by 131072 (1024 * 1024 / 8) turns bytes into megabits, and the result
                // is then divided by whole seconds. For example, 2,621,440 bytes over 10,500 ms
                // gives 20 megabits / 10 s = 2.0.
                return bytes / 131072.0 / seconds;
            }
            return 0.0;
        }

        public void reset()
        {
            elapsed = 0L;
            bytes = 0.0;
        }

        public synchronized void addBytes(long count)
        {
            long now = new Date().getTime();
            long elapsedMs = elapsed;
            // Once the window reaches resetInterval, both totals restart at zero and the bytes
            // passed to this call are dropped. With the default Long.MAX_VALUE this never happens,
            // while longRate restarts every 15000 ms.
            if (elapsedMs >= resetInterval)
            {
                bytes = 0.0;
                elapsed = 0L;
            }
            else
            {
                // Time is measured from the previous call or from start(). Without start(), the
                // first call counts the full current epoch milliseconds, because lastTime is still
                // 0.
                elapsed = elapsedMs + (now - lastTime);
                bytes += (double) count;
            }
            lastTime = now;
        }

        public void start()
        {
            // Call before the first addBytes so that the first interval is measured from now.
            lastTime = new Date().getTime();
        }

        ThroughputMeter(long resetInterval)
        {
            this.resetInterval = resetInterval;
        }
    }
    
    ExecutorService downloadExecutor;
    CnCThreadPoolExecutor taskScheduler;
    ExecutorService executor;
    TaskListener callbackHandler;
    List<DownloadKey> activeDownloads = new ArrayList<DownloadKey>();
    private Bundle lastBundle = null;
    
    private Bundle extras = new Bundle();
    
    DownloadFlags downloadFlags = new DownloadFlags();
    
    ByteCounter byteCounter = new ByteCounter();
    
    /**
     * Internal variable used to track engine status
     */
    VirtuosoEngineStatus engineStatus = null;
   
    private final AtomicReference<DownloadThread> activeThread = new AtomicReference<DownloadThread>(null);

    private HandlerThread messageThread = new HandlerThread("DownloaderMessages");
    private Handler messageHandler;

    private DownloadState config;
    private DownloadEventListener eventListener;
    private SettingsRegistry settings;
    private EngSettings engSettings;
    private EngServerSettings serverSettings;
    private EventStore eventStore;
    OrderedBlockingDeque<PriorityTask> taskQueue;
    private Condition stateCondition;

    private static class DownloadHolder
    {
        public DownloadThread thread;

        public DownloadEngine downloader;
    }

    protected static final class DownloadState
    {
        Context context;
        String authority;
        EngineAssetManager storage;
        IPrepareURLObserver urlObserver;
        SessionListener listener;
        DownloadSession session;
        long startTime;
        boolean cancelled = false;
        int retries = 0;
        double allowedStorage = 0;
        double minSpeed = 0;
        double averageRate = 0;
        double lastSpeed = 0;
        double averageSpeed = 0;
        double estimate = 0;
        int attemptCount = 0;
        long lastUpdate = 0;
        AtomicBoolean aborted = new AtomicBoolean(false);
        final ReentrantLock lock = new ReentrantLock();
        final Condition condition = lock.newCondition();
        ThroughputMeter downloadRate = new ThroughputMeter();
        ThroughputMeter mediumMeter = new ThroughputMeter();
        ThroughputMeter longRate = new ThroughputMeter(15000L);

    }
    
    @Override
    public synchronized void cleanup(CleanupListener listener)
    {
        if(Logger.isLoggable(Log.DEBUG)) Logger.debug("Called cleanup on downloader");
        // A null listener means cleanup has already run, since the shutdown thread clears it. The
        // caller is told at once, so a second call does not repeat the shutdown.
        if(config.listener == null)
        {
            if(Logger.isLoggable(Log.DEBUG)) Logger.debug("Downloader already shutting down");
            if(listener != null) { listener.cleanupComplete(); }
            return;
        }
        onPrepared();
        ((MessageHandler)messageHandler).stop();
        if(callbackHandler != null)
        {
            callbackHandler.markStopped();
        }
        
        // Captured before shutdown so that this thread can still be awaited and released after
        // activeThread is cleared below.
        final DownloadThread active = activeThread.get();
        if(active != null)
        {
            try
            {
                // retainOnStop is set before shutdownWith(519, ...) so that it is in place for
                // that stop.
                active.setRetainOnStop(true);
                active.shutdownWith(519, this);
            }
            catch (Exception e)
            {
                
            }
        }
        
        if(downloadExecutor != null)
        {
            executor.shutdownNow();
            downloadExecutor.shutdownNow();
        }
        
       new Thread(new Runnable() {
            
            @Override
            public void run()
            {
                // This locks the engine, so the thread cannot proceed until cleanup() returns.
                // Other synchronized calls on the engine stay blocked while it waits up to 60 s
                // for the download pool, 10 s for the thread and 60 s for the scheduler.
                synchronized(DownloadEngine.this)
                {
                    ExecutorService exS = downloadExecutor;
                    if(exS != null)
                    {
                        try
                        {
                            exS.awaitTermination(60, TimeUnit.SECONDS);
                        }
                        catch (InterruptedException e)
                        {
                            Logger.warning("Exception while awaiting thread pool termination");
                        }
                        catch(NullPointerException e)
                        {
                            if(Logger.isLoggable(Log.VERBOSE))
                            {
                                Logger.verbose("NPException while trying to wait on download thread pool termination");
                            }
                        }
                    }
                    downloadExecutor = null;
                    final DownloadThread thread = active;
                    if(thread != null)
                    {
                        try
                        {
                            thread.getFinishedLatch().await(10, TimeUnit.SECONDS);
                        }
                        catch (InterruptedException e)
                        {
                            Logger.warning("Exception while awaiting download thread termination");
                        }
                    }
                    activeThread.set(null);
                    
                    CnCThreadPoolExecutor scheduler = taskScheduler;
                    if(scheduler != null)
                    {
                        // The listener is detached before shutdown, so tasks that finish during
                        // termination no longer report to it.
                        scheduler.setListener(null);
                        taskScheduler.shutdown();
                        try
                        {
                            taskScheduler.awaitTermination(60, TimeUnit.SECONDS);
                        }
                        catch (InterruptedException e)
                        {
                            Logger.warning("Exception while awaiting thread pool termination");
                        }
                        catch(NullPointerException e)
                        {
                            if(Logger.isLoggable(Log.VERBOSE))
                            {
                                Logger.verbose("NPException while trying to wait on update thread pool termination");
                            }
                        }
                    }
                    taskScheduler = null;
                    if(callbackHandler != null)
                    {
                        callbackHandler.releaseThreads();
                    }
                    callbackHandler = null;
                    config.listener = null;
                    // Drops queued messages of type 1 and 2 (2 is the resume message) before the
                    // looper quits, so no queued resume runs after shutdown.
                    messageHandler.removeMessages(1);
                    messageHandler.removeMessages(2);
                    messageThread.quit();

                    if(thread != null)
                    {
                        thread.release();
                    }
                    // The caller is notified last, after every wait has ended or timed out, so
                    // cleanupComplete means all teardown steps have run.
                    CleanupListener cl = listener;
                    if(cl != null) { cl.cleanupComplete(); }
                    if(Logger.isLoggable(Log.DEBUG)) Logger.debug("Downloader shutdown complete");
                }
            }
        }).start();
    }

    @Override
    public void broadcastEngineStatus()
    {
        Bundle bundle = new Bundle();
        int status = engineStatus.getStatus();
        // an auth failure is reported as idle when the server settings report state 4
        bundle.putInt("engineStatus", status == 6 && serverSettings.getAuthenticationStatus() == 4 ? 1 : status);
        // The action name is built from the authority, so each authority has its own status
        // action.
        BroadcastHelper.instance.sendBroadcast(config.authority + ".virtuoso.intent.action.ENGINE_STATUS_UPDATE", bundle,
                VirtuosoContentBox.ClientMessageReceiver.class);
    }

    /**
     * Whether another download fits under the maximum number of downloads; a limit of 0 or less means unlimited.
     */
    public boolean isBelowDownloadLimit()
    {
        // A limit of 5 with 5 current downloads returns false. The cursor is closed even if
        // counting throws.
        long allowed = serverSettings.getMaxPermittedDownloads();
        if (allowed > 0L)
        {
            long current;
            Cursor cursor = null;
            try
            {
                cursor = config.storage.getAssetRepository().getCurrentDownloadsCursor();
                current = cursor.getCount();
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
            if (Logger.isLoggable(Log.DEBUG))
            {
                Logger.debug("c[ " + config.authority + " ] Current Downloads[" + Long.toString(current) + "] Allowed Downloads["
                        + Long.toString(allowed) + "]");
            }
            return current < allowed;
        }
        if (Logger.isLoggable(Log.DEBUG))
        {
            Logger.debug("c[ " + config.authority + " ] Current Downloads[" + Long.toString(0L) + "] Allowed Downloads[unlimited]");
        }
        return true;
    }

    @Override
    public void resumeDownloads()
    {
        synchronized (messageLock)
        {
            // Calls from other threads are queued as message 2, so the resume itself runs on the
            // message thread.
            if (!isOnMessageThread())
            {
                queueMessage(createMessage(2));
            }
            else
            {
                handleResume();
            }
        }
    }

    @Override
    public void resumeDownloadsDelayed()
    {
        synchronized (messageLock)
        {
            // Called on the message thread, this does nothing; only calls from other threads queue
            // a resume, with a delay of 1000.
            if (!isOnMessageThread())
            {
                if (Logger.isLoggable(Log.DEBUG))
                {
                    Logger.debug("ADDING DELAYED RESUME MESSAGE ");
                }
                queueMessage(createDelayedMessage(2, 1000));
            }
        }
    }

    /**
     * Status 6 is the value that broadcastEngineStatus may report as 1.
     */
    private String engineStatusName(int status)
    {
        switch (status)
        {
            case 0:
                return "DOWNLOADING";
            case 1:
                return "IDLE";
            case 2:
                return "PAUSED";
            case 3:
                return "DISABLED";
            case 4:
                return "BLOCKED";
            case 5:
                return "ERROR";
            case 6:
                return "AUTH_FAILURE";
            default:
                return "INVALID";
        }
    }

    @Override
    public void onPowerDisconnected() {}

    /**
     * Encrypts data with an AES/GCM key derived from values held in the settings.
     */
    private static class CredentialCipher
    {
        static
        {
            "0123456789ABCDEF".toCharArray();
        }

        /**
         * Tries the three names in order and uses the first one the platform provides. If none
         * exists, the last NoSuchAlgorithmException goes to the caller.
         */
        private static SecretKeyFactory keyFactory() throws Exception
        {
            SecretKeyFactory instance;
            try
            {
                instance = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                if (Logger.isLoggable(Log.DEBUG))
                    Logger.debug("PBKDF2WithHmacSHA1");
            }
            catch (NoSuchAlgorithmException e)
            {
                try
                {
                    instance = SecretKeyFactory.getInstance("PBEWITHHMACSHA1");
                    if (Logger.isLoggable(Log.DEBUG))
                        Logger.debug("PBEWITHHMACSHA1");
                }
                catch (NoSuchAlgorithmException e2)
                {
                    try
                    {
                        instance = SecretKeyFactory.getInstance("PBEWITHHMACSHA");
                        if (Logger.isLoggable(Log.DEBUG))
                            Logger.debug("PBEWITHHMACSHA");
                    }
                    catch (NoSuchAlgorithmException e3)
                    {
                        Logger.error("Exhausted algorithm attempts");
                        throw e3;
                    }
                }
            }
            return instance;
        }

        /**
         * Returns the random 12 byte IV followed by the encrypted data.
         */
        static byte[] encrypt(KeyMaterial material, byte[] data) throws Exception
        {
            // A new random IV on every call means identical data encrypts differently each time.
            // The IV is carried in front of the output.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = aesEncrypt(deriveKey(material.seed.toCharArray(), material.salt), data, iv);
            // Layout is the IV in bytes 0 to 11, then the cipher output. A reader must split off
            // the first 12 bytes as the IV; 100 input bytes give 12 plus the cipher output length.
            return ByteBuffer.allocate(encrypted.length + 12).put(iv).put(encrypted).array();
        }

        private static byte[] salt(SettingsRegistry settings)
        {
            String value = settings.getValue("simpleWidgetTextLength");
            if (TextUtils.isEmpty(value))
            {
                throw new RuntimeException("Invalid Salt");
            }
            // The setting is decoded as Base64 without padding. A missing or empty value throws
            // before any key is derived.
            return Base64.decode(value, Base64.NO_PADDING);
        }

        private static byte[] aesEncrypt(byte[] key, byte[] data, byte[] iv) throws Exception
        {
            SecretKeySpec spec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
            return cipher.doFinal(data);
        }

        private static byte[] deriveKey(char[] password, byte[] salt) throws Exception
        {
            // Key length in bits is the salt length times 8, so the salt length sets the AES key
            // size: a 16 byte salt gives a 128 bit key, a 32 byte salt a 256 bit key. AES takes
            // only 16, 24 or 32 byte keys, so any other salt length fails when the cipher is
            // initialised. Changing the 1000 iterations or the salt gives a different key, and
            // earlier output can then no longer be decrypted.
            PBEKeySpec spec = new PBEKeySpec(password, salt, 1000, salt.length * 8);
            SecretKeyFactory factory = keyFactory();
            try
            {
                return factory.generateSecret(spec).getEncoded();
            }
            catch (InvalidKeySpecException e)
            {
                Logger.error("InvalidKeySpecException: " + e.getMessage());
                throw e;
            }
        }

        private static String seed(SettingsRegistry settings)
        {
            String value = settings.getValue("simpleWidgetLineLength");
            if (TextUtils.isEmpty(value))
            {
                throw new RuntimeException("Invalid Seed");
            }
            return value;
        }

        static KeyMaterial loadKeyMaterial(SettingsRegistry settings)
        {
            // Both values must be present. If either is missing, a RuntimeException is thrown
            // here, so nothing is encrypted with partial material.
            KeyMaterial material = new KeyMaterial();
            material.seed = seed(settings);
            material.salt = salt(settings);
            return material;
        }

        private static class KeyMaterial
        {
            String seed;
            byte[] salt;
        }
    }

    static class DependencyChecker implements CnCReentrantLock.ReadyChecker<DownloadKey>
    {

        private List<DownloadKey> dependencies;

        public DependencyChecker(List<DownloadKey> val)
        {
            // The list is kept by reference, so later changes made by its owner are seen by
            // isReady.
            dependencies = val;
        }
        @Override
        public boolean isReady(DownloadKey check)
        {
            // Only pending keys wait on dependencies. A key that is not pending is always ready,
            // and an empty list makes every key ready.
            if(check.isPending())
            {
                for (DownloadKey key : dependencies)
                {
                    if(check.conflictsWith(key))
                    {
                        Logger.info("Dependancy : " + key + " not yet complete for " + check);
                        return false;
                    }    
                }
                Logger.info("Dependancies for " + check + "completed ");
            }
            
            return true;
        }
    }
    
    static class DownloadThread extends Thread
    {
        private String fileExtension;
        private boolean retainOnStop;
        private AtomicInteger masterStatus = new AtomicInteger();
        private AtomicBoolean aborted = new AtomicBoolean(false);
        private boolean completed = false;
        private Integer killCode = null;
        private List<Integer> killCodes = new ArrayList<Integer>();
        private long lastUpdate = 0;
        private AtomicInteger counter = new AtomicInteger();
        private final Object killCodesLock = new Object();
        private boolean finished = false;
        private SSLSocketFactory socketFactory = null;
        volatile boolean cancelled = false;
        private boolean paused = false;
        private boolean awaitDisabled;
        private CountDownLatch latch;
        private DownloadEngine manager;
        private final DownloadState params;
        private final EngineCallback callback;
        private final SessionListener listener;
        private final ByteCounter byteCounter;
        private final DownloadFlags flags;
        private Bundle requestHeaders;
        private final EngServerSettings engineSettings;
        private EngSettings engSettings;
        private SettingsRegistry settings;
        private EventStore eventBus;
        private DownloadableAsset asset;
        private MemoryStats memoryStats;
        private AtomicBoolean cancelRequested;
        private String errorMessage;
        private TlsSocketFactory tlsFactory;

        /**
         * Sets up the state needed for the download of the given asset.
         */
        DownloadThread(DownloadableAsset asset, DownloadEngine downloadHandler, DownloadState params)
        {
            super("VirtuosoDownloadThread-" + asset.getId());
            downloadHandler.initExecutors();

            awaitDisabled = true;
            // The latch opens only after two countDown calls.
            latch = new CountDownLatch(2);
            this.manager = downloadHandler;
            this.params = params;
            this.callback = downloadHandler;
            this.listener = params.listener;
            this.byteCounter = downloadHandler.byteCounter;
            this.flags = downloadHandler.downloadFlags;
            this.requestHeaders = downloadHandler.lastBundle;
            this.engineSettings = manager.serverSettings;
            this.engSettings = manager.engSettings;
            this.settings = manager.settings;
            this.eventBus = downloadHandler.eventStore;
            lastUpdate = 0;
            counter.set(0);

            this.asset = asset;
            completed = false;

            memoryStats = new MemoryStats(params.context);
            cancelRequested = new AtomicBoolean(false);
            errorMessage = "";

            // The socket factory is built once and shared through the engine. If building it
            // fails, the engine field stays null, so the next thread tries again while this one
            // has no factory.
            if(this.manager.keyStore == null)
            {
                try
                {
                    tlsFactory = new TlsSocketFactory(this.manager.settings.getValue("root_keystore_dir_path"), this.params.authority);
                    this.manager.keyStore = tlsFactory;
                }
                catch (Exception e)
                {
                    Logger.error("problem loading security for downloader", e);
                }
            }
            else
            {
                tlsFactory = downloadHandler.keyStore;
            }
            
        }
        
        
                
        private void downloadSegments(IEngVSegmentedFile seg, int mstatus, CountDownLatch latch) throws IOException
        {
            SegmentCursor cursor = null;
            boolean inline = false;

            int vCount = seg.getSegmentCount();
            int sCount = seg.getRemainingSegmentCount();

            if (Logger.isLoggable(Log.DEBUG))
                Logger.debug("Segmented asset has segment count of:  " + vCount);

            // prefetch segment sizes for small assets and type 10 assets
            if ( (vCount < 8) || (sCount < 8 && sCount > 0) || seg.getType() == 10 )
            {
                // A remaining count of 1 to 7 triggers a size prefetch on its own. Only assets
                // under 8 segments or of type 10 get state 2, matching exactly the assets that
                // take the sequential path below.
                if (vCount < 8 || seg.getType() == 10)
                    inline = true;
                try
                {
                    cursor = seg.getSegmentCursor(params.context);
                    while (cursor.hasNext())
                    {
                        ISegment s = cursor.next();
                        if (s == null)
                            break;
                        if (s instanceof SegmentRecord)
                        {
                            if (inline)
                            {
                                ((SegmentRecord) s).setState(2);
                            }
                            prefetchSize((SegmentRecord) s);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Prefetch failures are logged and ignored, so the download still proceeds.
                    Logger.warning("Encountered issue while iterating segments in low segment count asset to prefetch sizes: " + e.getMessage());
                }
                finally
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                }
            }

            // Only assets with 8 or more segments that are not type 10 go to the parallel
            // SegmentQueue; the rest are fetched one by one on this thread. For 20 segments with 5
            // remaining, sizes are prefetched above without changing segment states, and the queue
            // still handles them.
            if ( vCount >= 8 && seg.getType() != 10)
            {
            	new SegmentQueue(seg, mstatus, latch).startDownloads();
            }
            else
            {
                seg.finishSegments();

                finished = true;
                
                masterStatus.set(0);

                AtomicBoolean abort = new AtomicBoolean(false);
                try
                {
                    // Each pass takes the next segment from getSegmentStatus. A null result means
                    // none are left and ends the loop normally.
                    while (true)
                    {
                        SegmentRecord status;
                        int fstatus;
                        status = seg.getSegmentStatus(CommonUtil.getAppContext());
                        if (status != null)
                        {
                            fstatus = 0;
                            do
                            {
                                // 516: throughput drop
                                if (fstatus == 516)
                                {
                                    if (Logger.isLoggable(Log.DEBUG))
                                        Logger.debug("fragment download returned THROUGHPUT_DROP");
                                }

                                // A 516 result repeats the same segment with no retry limit; any
                                // other result ends the retries.
                                fstatus = downloadFragment(seg, status, mstatus, abort);
                                if (Logger.isLoggable(Log.DEBUG))
                                    Logger.debug("fragment download returned " + " mstatus: " + masterStatus.get() + " fstatus: " + fstatus);

                                // Once the thread is aborted, the stored kill code replaces the
                                // fragment result, so that code is what ends up in masterStatus.
                                if (aborted.get())
                                {
                                    fstatus = killCode;
                                }

                            }
                            while (fstatus == 516);

                            masterStatus.set(fstatus);

                            // Success marks the segment done and moves on to the next one. Any
                            // other code sets abort and leaves the loop with that code in
                            // masterStatus.
                            if (fstatus == 0)
                            {
                                seg.markSegmentDone(status.getIndex());
                                continue;
                            }
                            abort.compareAndSet(false, true);
                        }
                        byteCounter.count = 0;
                        break;
                    }
                }
                catch (Exception x)
                {
                    Logger.error("exception on fragment ", x);
                }
                finally
                {
                    if (Logger.isLoggable(Log.DEBUG))
                        Logger.debug("worker finished with abort " + abort.get() + " mstatus: " + masterStatus.get());
                    if (Logger.isLoggable(Log.VERBOSE))
                        Logger.verbose("Signalling complete");
                    // Counted down in finally so that waiters on the latch are released even when
                    // a segment throws.
                    latch.countDown();
                }

            }
        }

        private void notifyFragment(IEngVSegmentedFile segments2, SegmentRecord fragment)
        {            
            manager.postAddMessage(segments2, fragment, this);
        }
                
        
    }
}
