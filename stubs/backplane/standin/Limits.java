package backplane.standin;

/**
 * The limits a {@link BackplaneStandIn} is started with. A negative value means "no limit".
 * The sync answer hands them to the client under the client's names (mda, mad, mca, mpd, mdd,
 * moff, ead, eap, rpq, app_launch_frequency); the permission checks are answered from them.
 */
public final class Limits {
    /** mda: downloads held or in progress at once across an account (-61 when reached). */
    public long accountMax = -1;
    /** mad: times one asset may be granted in an account, all time (-62 when reached). */
    public long assetMax = -1;
    /** mca: copies of one asset held or in progress at once across an account (-64 when reached). */
    public long copiesMax = -1;
    /** mpd: downloads held or in progress at once on one device (-63 when reached). */
    public long deviceMax = -1;
    /** mdd: devices of an account that may have downloads enabled (new devices beyond it start disabled). */
    public long downloadDevicesMax = -1;
    /** moff: maximum offline time, seconds. */
    public long maxOfflineTime = -1;
    /** ead: expiry after download, seconds. */
    public long expireAfterDownload = -1;
    /** eap: expiry after play, seconds. */
    public long expireAfterPlay = -1;
    /** rpq: the client asks for permission when it queues an asset. */
    public boolean requestPermissionOnQueue = false;
    /** app_launch_frequency, days. */
    public int appLaunchFrequency = 1;

    public Limits accountMax(long v) { accountMax = v; return this; }
    public Limits assetMax(long v) { assetMax = v; return this; }
    public Limits copiesMax(long v) { copiesMax = v; return this; }
    public Limits deviceMax(long v) { deviceMax = v; return this; }
    public Limits downloadDevicesMax(long v) { downloadDevicesMax = v; return this; }
    public Limits maxOfflineTime(long v) { maxOfflineTime = v; return this; }
    public Limits expireAfterDownload(long v) { expireAfterDownload = v; return this; }
    public Limits expireAfterPlay(long v) { expireAfterPlay = v; return this; }
    public Limits requestPermissionOnQueue(boolean v) { requestPermissionOnQueue = v; return this; }
    public Limits appLaunchFrequency(int v) { appLaunchFrequency = v; return this; }

    static boolean reached(long limit, long count) {
        return limit >= 0 && count >= limit;
    }
}
