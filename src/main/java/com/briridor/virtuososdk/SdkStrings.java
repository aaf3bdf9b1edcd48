package com.briridor.virtuososdk;

/**
 * Ids of the SDK's version strings, read when the content box starts. The ids are fixed (pinned to these values
 * in res/values/public.xml), like those of {@link ResourceIds}.
 */
public final class SdkStrings {

    private SdkStrings() {
    }

    /** The SDK version, e.g. "5.0.1". */
    public static final int version_name = 0x7f110204;
    /** The build date of the SDK. */
    public static final int build_date = 0x7f110205;
}
