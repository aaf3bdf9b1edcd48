package com.briridor.virtuososdk;

/**
 * Ids of the version strings the download service logs when it starts: the same strings as {@link SdkStrings}.
 */
public final class VersionStrings {

    private VersionStrings() {
    }

    public static final int version = SdkStrings.version_name;
    public static final int build_date = SdkStrings.build_date;
}
