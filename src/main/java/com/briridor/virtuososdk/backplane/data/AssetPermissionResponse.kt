/*
 * Turns a server reply body into a permission result. Each constructor ends in the String one,
 * which parses the body with DownloadStartResponse.parseResponse. It takes the header response
 * code, or -1 when parsing yields nothing. It maps that code through two tables: one to a
 * permission code, from which isDenied follows, and one to a result code. The per-device download
 * lists from the account and asset sections are kept and default to empty.
 */
package com.briridor.virtuososdk.backplane.data

import com.briridor.common.comms.internal.ServerResponse
import com.briridor.virtuososdk.client.IAssetPermission

internal class AssetPermissionResponse : IAssetPermission {

    val responseBody: String

    override val responseCode: Int
    override val permissionCode: Int
    override fun isPermitted(): Boolean {
        return !isDenied
    }

    override val isDenied: Boolean
    override val resultCode: Int
    override val permissionName: String

    private val accountDownloadStatus: List<Any>
    private val assetDownloadStatus: List<Any>

    /**
     * A reply with a null body throws IllegalArgumentException before any parsing.
     */
    constructor(serverResponse: ServerResponse) : this(serverResponse.responseBody ?: throw IllegalArgumentException("Server response without body"))

    constructor(responseBody: String) {
        this.responseBody = responseBody
        val parseResult = DownloadStartResponse.parseResponse(responseBody)

        parseResult?.let {
            it.accountMax
            it.assetMax
            it.copiesMax
        }

        responseCode = parseResult?.header?.responseCode ?: -1
        // Server response code to permission code.
        permissionCode = when (responseCode) {
            0 -> {
                0
            }
            -61 -> {
                13
            }
            -62 -> {
                14
            }
            -63 -> {
                -2
            }
            -64 -> {
                17
            }
            -10010 -> {
                -1
            }
            -10000 -> {
                Int.MAX_VALUE
            }
            else -> {
                // Unlisted codes split by sign: 5 gives permission 16 and result 16, while -99, or
                // -1 from an unparsed body, gives permission -2 and result 15.
                if (responseCode > 0) {
                    16
                } else {
                    -2
                }
            }
        }
        // Only response codes 0 and -10010 produce these permissions, so every other code,
        // including unknown ones, counts as denied.
        isDenied = permissionCode != -1 &&
                permissionCode != 0

        parseResult?.account?.let {
            it.totalDownloads
        }

        parseResult?.asset?.let {
            it.totalDownloads
        }

        accountDownloadStatus = parseResult?.account?.downloads ?: listOf()
        assetDownloadStatus = parseResult?.asset?.downloads ?: listOf()

        // Server response code to error code.
        resultCode = when (responseCode) {
            0 -> {
                1
            }
            -61 -> {
                13
            }
            -62 -> {
                14
            }
            -63 -> {
                15
            }
            -64 -> {
                17
            }
            -10010 -> {
                1
            }
            -10000 -> {
                15
            }
            else -> {
                if (responseCode > 0) {
                    16
                } else {
                    15
                }
            }
        }
        // A header response string, when present, wins over the name looked up from the permission
        // code.
        permissionName = parseResult?.header?.responseString ?: IAssetPermission.PermissionCode.getName(permissionCode)
    }

    /**
     * Builds an instance from sample JSON made by DownloadStartResponse.createSampleJson, going
     * through the same parsing path as a real reply.
     */
    constructor(sampleCode:Int) : this(DownloadStartResponse.createSampleJson(sampleCode))
}
