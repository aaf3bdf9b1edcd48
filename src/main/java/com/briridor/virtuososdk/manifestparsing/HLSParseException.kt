/*
 * Carries a numeric error code alongside the message of an HLS parsing failure.
 */
package com.briridor.virtuososdk.manifestparsing

class HLSParseException(val errorCode:Int, message: String): Exception(message)
