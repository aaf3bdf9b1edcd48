package com.briridor.virtuososdk.manifestparsing

import java.net.HttpURLConnection
import java.net.URL

/**
 * Connection results from parsing the download manifest
 *
 * @property responseCode Http response code from the connection
 * @property source The source from which the manifest is read; may be null
 * @property httpConnection A [HttpURLConnection] representing the request. This value may
 * be set to null
 * @property errorCode the error code for the operation
 * @property connectedUrl the actual url that is connected to
 */
internal class ParserConnection(val responseCode:Int, val source: okio.BufferedSource?, val httpConnection: HttpURLConnection?,
                                val errorCode:Int, val connectedUrl: URL?)
{
    /**
     * Equality covers all five properties, with source, httpConnection and connectedUrl compared
     * through their own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ParserConnection) return false

        if (responseCode != other.responseCode) return false
        if (source != other.source) return false
        if (httpConnection != other.httpConnection) return false
        if (errorCode != other.errorCode) return false
        if (connectedUrl != other.connectedUrl) return false

        return true
    }

    /**
     * Hashes the same fields as equals, with null counting as 0, so equal instances hash alike.
     * URL.equals and URL.hashCode may resolve host names, so comparing or hashing can block.
     */
    override fun hashCode(): Int {
        var result = responseCode.hashCode()
        result = 31 * result + (source?.hashCode() ?: 0)
        result = 31 * result + (httpConnection?.hashCode() ?: 0)
        result = 31 * result + errorCode.hashCode()
        result = 31 * result + (connectedUrl?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ParserConnection(responseCode=$responseCode, source=$source, httpConnection=$httpConnection, errorCode=$errorCode, connectedURL=$connectedUrl)"
    }

}
