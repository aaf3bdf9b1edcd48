package com.briridor.virtuososdk;

/**
 * Ids of the SDK's own version strings, the fallbacks {@code app.info.VersionInfo} reads when the app defines
 * none. The ids are fixed (pinned to these values in res/values/public.xml).
 */
public final class d_2 {

    private d_2() {
    }

    /** The build version. */
    public static final int a = 0x7f110200;
    /** The version comment. */
    public static final int b = 0x7f110201;
    /** The full version name. */
    public static final int c = 0x7f110202;
    /** The version. */
    public static final int d = 0x7f110203;
}
