package com.briridor.virtuososdk.manifestparsing

/**
 * Results from parsing the download manifest
 * @property errorCode the error code for the operation
 * @property message a message detailing the results of the parse
 */
internal class ParserResult(val errorCode:Int, val message:String)
{
    /**
     * Two results are equal when both errorCode and message match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ParserResult) return false

        if (errorCode != other.errorCode) return false
        if (message != other.message) return false

        return true
    }

    /**
     * Combines the same two fields as equals, so equal results always hash alike.
     */
    override fun hashCode(): Int {
        var result = errorCode.hashCode()
        result = 31 * result + message.hashCode()
        return result
    }

    override fun toString(): String {
        return "ParserResult(errorCode=$errorCode, message=$message)"
    }
}
