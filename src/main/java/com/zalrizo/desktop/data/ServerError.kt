package com.zalrizo.desktop.data

/**
 * Callers check signedOut to decide whether to sign the user out.
 */
class ServerError(
    message: String,
    val signedOut: Boolean = false,
    /** When there was no readable answer, what happened or what the raw response
     *  looked like. Empty for an ordinary ok:false answer. */
    val detail: String = "",
) : Exception(message)
