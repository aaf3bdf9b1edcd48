package com.briridor.virtuososdk.client.drm;

import java.util.UUID;

/**
 * The DRM system ids.
 */
public final class UUIDS {
    /** Widevine. */
    public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    /** Widevine, the name the segmented file's licence descriptors use. */
    public static final UUID WIDEVINE = WIDEVINE_UUID;

    /** PlayReady. */
    public static final UUID PLAYREADY_UUID = new UUID(0x9A04F07998404286L, 0xAB92E65BE0885F95L);

    /** ClearKey. */
    public static final UUID CLEARKEY_UUID = new UUID(0xE2719D58A985B3C9L, 0x781AB030AF78D30EL);

    /** The common (W3C) PSSH box system id. */
    public static final UUID PSSH_UUID = new UUID(0x1077EFECC0B24D02L, 0xACE33C1E52E2FB4BL);
}
