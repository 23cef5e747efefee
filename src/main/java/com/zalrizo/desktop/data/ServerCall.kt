package com.zalrizo.desktop.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Sends a request to the server:
 *  - no answer (offline) -> a clear "no internet" line,
 *  - an answer we can read -> ok, or throw the server's message,
 *  - an answer we can't read -> a clear "something went wrong" line that
 *    is not marked as signed out.
 * Only an ok:false answer with signedOut set marks the error as signed out. */
internal suspend fun callServer(path: String, token: String?, body: JSONObject?): JSONObject =
    withContext(Dispatchers.IO) {
        val b = Request.Builder().url(Server.url(path)).header("Accept", "application/json")
        token?.let { b.header("Authorization", "Bearer $it") }
        body?.let { b.post(it.toString().toRequestBody(Server.json)) }
        val text: String
        // Stays 0 when the call fails before any response arrives.
        var code = 0
        try {
            text = Server.api.newCall(b.build()).execute().use { r ->
                code = r.code
                r.body?.string() ?: ""
            }
        } catch (e: Exception) {
            throw ServerError("No internet connection. Check your Wi-Fi and try again.",
                detail = "no answer (${e.javaClass.simpleName})")
        }
        // A body that is not JSON, such as a proxy error page, reports the HTTP code and length
        // but never marks the user as signed out.
        val o = try {
            JSONObject(text)
        } catch (e: Exception) {
            throw ServerError("Something went wrong. Please try again.",
                detail = "HTTP $code, not JSON (${text.length} bytes)")
        }
        // A missing ok field counts as success; only an explicit false throws.
        if (!o.optBoolean("ok", true)) {
            throw ServerError(o.optString("error", "Something went wrong. Please try again."),
                signedOut = o.optBoolean("signedOut"))
        }
        o
    }
