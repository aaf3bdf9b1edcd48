/*
 * Master-playlist stream. Its uuid is read from assetUuid on each access, basePath is the whole
 * source url rather than its base, and it starts disabled.
 */
package com.briridor.virtuososdk.internal.impl.manifeststream

/**
 * Main manifest stream whose uuid is the asset uuid.
 */
internal class MasterManifestStream(sourceUrl: String, private val assetUuid: String, useUUID: Boolean, maxSegments: Int):
        ManifestStream(sourceUrl = sourceUrl, itemType = StreamItemType.MainManifest,
        manifestType = ManifestType.ManifestTypeMaster, basePath = sourceUrl,
        appendUuid = useUUID, maxSegments = maxSegments, enabled = false) {

    override val uuid: String
        get() = assetUuid
}
