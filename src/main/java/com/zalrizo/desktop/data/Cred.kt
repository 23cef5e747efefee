package com.zalrizo.desktop.data

import java.net.URLEncoder

/** A stream session's credentials; builds playable URLs. */
data class Cred(val server: String, val username: String, val password: String) {

    /**
     * Form encoding turns spaces into "+", and the result is placed in path segments.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    fun liveUrl(id: Int, ext: String = "ts"): String =
        "$server/live/${enc(username)}/${enc(password)}/$id.$ext"

    /** Catch-up/timeshift URL; null when [start] can't be formatted. */
    fun catchupUrl(id: Int, start: String, minutes: Int, fromMinute: Int = 0): String? {
        val time = catchupTime(start, fromMinute) ?: return null
        // Example: minutes 90 and fromMinute 30 give a 60-minute window. It never goes below 1,
        // even when fromMinute reaches minutes.
        val window = (minutes - fromMinute).coerceAtLeast(1)
        return "$server/timeshift/${enc(username)}/${enc(password)}/$window/$time/$id.ts"
    }
}
