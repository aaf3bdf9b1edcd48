package com.briridor.virtuososdk;

/**
 * Id of the SDK's own version code (an integer resource), the fallback {@code app.info.VersionInfo} reads when the
 * app defines none. The id is fixed (pinned to this value in res/values/public.xml).
 */
public final class c_2 {

    private c_2() {
    }

    /** The version code. */
    public static final int a = 0x7f0c0000;
}
