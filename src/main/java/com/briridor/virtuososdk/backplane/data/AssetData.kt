/*
 * Holds an asset string, a uuid and a timestamp that Moshi maps to and from JSON keys of the same
 * names, and compares instances loosely on the timestamp.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlin.math.abs

@JsonClass(generateAdapter = true)
data class AssetData(
    @Json(name = "asset")
    val asset: String,
    @Json(name = "uuid")
    val uuid: String,
    @Json(name = "timestamp")
    val timestamp: Long
) {

    /**
     * Builds an instance with timestamp 0, which under equals matches only the same asset and uuid
     * with a timestamp between -2999 and 2999.
     */
    constructor(
        asset: String,
        uuid: String
    ) : this(asset, uuid, 0)

    // Timestamps less than 3000 apart count as equal.
    override fun equals(other: Any?): Boolean {
        var ret: Boolean = other != null
        ret = ret && other is AssetData
        if (ret) {
            val thatO: AssetData = other as AssetData
            ret = ret && thatO.asset == this.asset
            ret = ret && thatO.uuid == this.uuid
            val diff = abs(thatO.timestamp - this.timestamp)
            ret = ret && (diff < 3000)
        }
        return ret
    }
    /**
     * Leaves the timestamp out so that instances equal under the tolerance still share a hash
     * code.
     */
    override fun hashCode(): Int { return (asset.hashCode() * uuid.hashCode()) }
    override fun toString(): String { return "AssetData(asset=$asset, uuid=$uuid, timestamp=$timestamp)" }

}
