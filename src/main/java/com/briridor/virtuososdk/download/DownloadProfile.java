package com.briridor.virtuososdk.download;

import android.os.Build;

import com.briridor.virtuososdk.client.ISettings;

/**
 * Class to hold profile information for the download engine
 *
 */
public final class DownloadProfile {


    /**
     * Built once when the class loads, from the device API level and processor count, and shared
     * by all callers.
     */
    private static final DownloadProfile defaultProfile;
    static {
        defaultProfile = buildDefault();
    }

    public static DownloadProfile getDefault() {
        return defaultProfile;
    }
    private DownloadProfile(String name , int targetApi , int v,
                            int u, int b, int m, long c){
        // Arguments map to download threads (v), update threads (u), max prepared threads (m) and
        // chunk size (c). Fixed values: 60000 read timeout, 30000 socket timeout, 10 segments per
        // thread, 16384 input buffer, 2097152 memory buffer, 4 file writers.
        this(name, targetApi, false, v, u, b, m,60000,30000,
                10, 16384, 2097152, 4,c);
    }
    private static DownloadProfile buildDefault() {
        // Below 23 the level collapses to 19 for KitKat, 21 for either Lollipop release, otherwise
        // 18; 23 and above all become 23.
        int level = Build.VERSION.SDK_INT;
        if (level < 23) {
            switch (level) {
                case Build.VERSION_CODES.KITKAT:
                    level = 19;
                    break;
                case Build.VERSION_CODES.LOLLIPOP_MR1:
                case Build.VERSION_CODES.LOLLIPOP:
                    level = 21;
                    break;
                default:
                    level = 18;
                    break;
            }
        } else {
            level = 23;
        }
        // Only the API 23 profile uses these. With 8 processors: cores 6, 12 download threads, 48
        // prepared threads, 4 update threads. With 4 processors: cores 2, 4 download threads, 16
        // prepared, update threads raised from 2 to 3.
        int cores = Runtime.getRuntime().availableProcessors() - 2;
        cores = cores < 2 ? 2:cores;
        int downloadThreads = cores * 2;
        // choose prepared threads to be a multiple of 4 but limited by physical
        // cores of the CPU
        int m = cores * 2 * 4;
        cores = (cores + 2) / 2;
        // choose a minimum update threads value of 3
        cores = cores < 3 ? 3:cores;

        // Case order in a Java switch does not affect matching, so case 23 is still reached
        // although it follows default.
        switch (level) {
            case 21:
                return new DownloadProfile(
                        "Default Profile For Lollipop", 21,
                        30, 3, Runtime.getRuntime().availableProcessors(), 30,
                        2*1024*1024);
            case 19:
                return new DownloadProfile(
                        "Default Profile For Kitkat", 19,
                        10, 3, Runtime.getRuntime().availableProcessors(), 30,
                        2*1024*1024);
            default:
                return new DownloadProfile(
                        "Default Profile For API <= 18", 21,
                        30, 3, Runtime.getRuntime().availableProcessors(), 30,
                        2*1024*1024);

            case 23:
                return new DownloadProfile(
                        "Default Profile For API 23+", 23,
                        downloadThreads, cores, Runtime.getRuntime().availableProcessors(), m,
                        3 * 1024 * 1024);
        }
    }

    private final String name;

    private final int targetApi;

    private final boolean targetsLowRam;

    private final int downloadThreads;

    private final int updateThreads;

    private final int connectionReadTimeout;

    private final int socketTimeout;

    private final int maxSegmentsPerThread;

    private final int inputBufferSize;

    private final int memoryBufferSize;

    private final int numFileWriters;

    private final long chunkSize;

    private final int maxPreparedThreads;

    /**
     * Instantiates a new download profile.
     *  @param name the name
     * @param targetApi the target api
     * @param targetsLowRam the targets low ram
     * @param downloadThreads the download threads
     * @param updateThreads the update threads
     * @param maxPreparedThread the max prepared thread
     * @param connectionReadTimeout the connection read timeout
     * @param socketTimeout the socket timeout
     * @param maxSegmentsPerThread the max segments per thread
     * @param inputBufferSize the input buffer size
     * @param memoryBufferSize the memory buffer size
     * @param numFileWriters the num file writers
     */
    private DownloadProfile(String name, int targetApi,
                            boolean targetsLowRam, int downloadThreads, int updateThreads, int batchSize,
                            int maxPreparedThread, int connectionReadTimeout, int socketTimeout,
                            int maxSegmentsPerThread, int inputBufferSize, int memoryBufferSize,
                            int numFileWriters, long chunkSize) {

        this.name = name;
        this.targetApi = targetApi;
        this.targetsLowRam = targetsLowRam;
        this.downloadThreads = downloadThreads;
        this.updateThreads = updateThreads;
        this.connectionReadTimeout = connectionReadTimeout;
        this.socketTimeout = socketTimeout;
        this.maxSegmentsPerThread = maxSegmentsPerThread;
        this.inputBufferSize = inputBufferSize;
        this.memoryBufferSize = memoryBufferSize;
        this.numFileWriters = numFileWriters;
        this.chunkSize = chunkSize;
        this.maxPreparedThreads = maxPreparedThread;
    }

    /**
     * Gets the input buffer size.
     *
     * @return the input buffer size
     */
    public int getInputBufferSize() {
        return inputBufferSize;
    }

    public int getConnectionReadTimeout() {
        return connectionReadTimeout;
    }

    /**
     * Resolve download threads.
     * Provide number of threads to create only if client has requested a different concurrency from the default
     * and the effective number of threads is less than the default number of threads
     * @param settings the SDK current settings
     * @return the int the number of download threads to create
     */
    public int resolveDownloadThreads(ISettings settings) {
        // Concurrency can only lower the thread count. With a profile of 12, concurrency 4 gives
        // 4, while 0, a negative value or 20 gives 12.
        int concurrency = settings.getConcurrency();
        if (concurrency > 0) {
            if (concurrency < this.downloadThreads) {
                return concurrency;
            }
        }
        return this.downloadThreads;
    }

    /**
     * Gets the max prepared threads for this profile.
     * @return the max prepared threads
     */
    public int getMaxPreparedThreads() {
        return maxPreparedThreads;
    }

    /**
     * Gets the maximum batch size for this profile.
     *
     * @return the max batch size
     */
    public int getMaxBatchSize() {
            // Fixed at 100 for every profile.
            return 100;
    }

    /**
     * Gets the update threads.
     *
     * @return the update threads
     */
    public int getUpdateThreads() {
        return updateThreads;
    }

    /**
     * Gets the socket timeout.
     *
     * @return the socket timeout
     */
    public int getSocketTimeout() {
        return socketTimeout;
    }


    @Override
    public String toString() {
        return "Spec{" +
                "mName=" + name +
                ", mTargetApi=" + targetApi +
                ", mTargetsLowRam=" + targetsLowRam +
                ", downloadThreads=" + downloadThreads +
                ", updateThreads=" + updateThreads +
                ", mMaxPreparedThread=" + maxPreparedThreads  +
                ", mConnectionReadTimeout=" + connectionReadTimeout  +
                ", mSocketTimeout=" + socketTimeout +
                ", mMaxSegmentsPerThread=" + maxSegmentsPerThread +
                ", mInputBufferSize=" + inputBufferSize +
                ", mMemoryBufferSize=" + memoryBufferSize +
                ", mNumFileWriters=" + numFileWriters +
                ", mChunkSize=" + chunkSize +
                '}';
    }
}
