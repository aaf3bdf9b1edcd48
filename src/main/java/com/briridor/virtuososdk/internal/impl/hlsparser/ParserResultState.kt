package com.briridor.virtuososdk.internal.impl.hlsparser

/**
 * Lightweight result from the parser indicating success or failure.
 */
data class ParserResultState(val isSuccess: Boolean, val errorMessage: String)
