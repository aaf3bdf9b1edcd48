package com.briridor.virtuososdk.client

import java.io.Serializable

/**
 * The backplane's answer on whether an asset may be downloaded. Stored with the asset.
 */
interface IAssetPermission : Serializable {

    /**
     * Permission code derived from the response. -1 and 0 permit the download; 13, 14 and 17
     * are account, asset and copy limits; 16 a refusal with a server message; -2 any other
     * refusal; Int.MAX_VALUE means no request was made.
     */
    val permissionCode: Int

    /** The backplane's response code; 0 is success. */
    val responseCode: Int

    /** The download state the response leads to (1 pending, 13/14/15/16/17 refused or waiting). */
    val resultCode: Int

    /** Readable name of the result: the server's message, else the permission code's name. */
    val permissionName: String

    /** True when the download is refused. */
    val isDenied: Boolean

    /** True when the download may go ahead. */
    fun isPermitted(): Boolean

    /** Names of the permission codes. */
    object PermissionCode {
        @JvmStatic
        fun getName(code: Int): String {
            return when (code) {
                -1 -> "PERMITTED_NOT_CHECKED"
                0 -> "PERMITTED"
                -2 -> "DENIED"
                13 -> "DENIED_MAX_ACCOUNT_DOWNLOADS"
                14 -> "DENIED_MAX_ASSET_DOWNLOADS"
                16 -> "DENIED_EXTERNAL_POLICY"
                17 -> "DENIED_MAX_ASSET_COPIES"
                Int.MAX_VALUE -> "NOT_REQUESTED"
                else -> "UNKNOWN"
            }
        }
    }
}
