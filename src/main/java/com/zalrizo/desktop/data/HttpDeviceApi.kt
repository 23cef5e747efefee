/*
 * Registers a device, polls for sign-in, sends playback heartbeats and syncs data as JSON, turning
 * each reply into the answer type its caller expects. Each public method builds a JSONObject body
 * and hands it to call, which runs the blocking request on the IO dispatcher. The method then
 * checks the status code and the required fields before building a result. The four methods that
 * take a token send it as a bearer header, while hello and waitFor send only the device key.
 */
package com.zalrizo.desktop.data

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

// The real DeviceApi: HTTP against the /device/* endpoints. Blocking OkHttp
// calls on a shared client, run on Dispatchers.IO. The transport never
// throws: errors collapse to Pair(0, null), which the callers turn into
// null / failed answers.
object HttpDeviceApi : DeviceApi {

    private val json = "application/json".toMediaType()

    // Shared client with call and read timeouts; newBuilder shares the
    // connection pool.
    private val client = Http.client.newBuilder()
        .callTimeout(12, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Returns the HTTP status with the parsed body; a body that is not a JSON object yields a null
     * object but keeps its status code.
     */
    private suspend fun call(
        path: String, body: JSONObject? = null, token: String? = null
    ): Pair<Int, JSONObject?> = withContext(Dispatchers.IO) {
        try {
            val b = Request.Builder().url("${DeviceUrls.API}/$path")
                .header("Accept", "application/json")
            token?.let { b.header("Authorization", "Bearer $it") }
            // With a body the request is a POST; without one OkHttp sends a GET, which syncGet
            // relies on.
            body?.let { b.post(it.toString().toRequestBody(json)) }
            client.newCall(b.build()).execute().use { r ->
                r.code to runCatching { JSONObject(r.body?.string().orEmpty()) }.getOrNull()
            }
        } catch (e: CancellationException) {
            throw e // coroutine cancellation must propagate, not be swallowed
        } catch (e: Exception) {
            0 to null // unreachable, timeout, malformed: never throw
        }
    }

    override suspend fun hello(key: String, platform: String, model: String, app: String): String? {
        val (code, o) = call(
            "device/hello",
            JSONObject().put("key", key).put("platform", platform)
                .put("model", model.take(60)).put("app", app)
        )
        val id = o?.optString("appId").orEmpty()
        // The appId must be exactly six digits: "012345" is accepted, while "12345" or "01234a"
        // gives null.
        return if (code == 200 && id.length == 6 && id.all { it.isDigit() }) id else null
    }

    override suspend fun waitFor(key: String): WaitAnswer {
        val (code, o) = call("device/wait", JSONObject().put("key", key))
        // Only a 404 whose error starts with "unknown device" maps to Unknown, separate from
        // Failed; any other 404 is Failed.
        if (code == 404 && o?.optString("error").orEmpty().startsWith("unknown device")) {
            return WaitAnswer.Unknown
        }
        if (code != 200 || o == null) return WaitAnswer.Failed
        return when (o.optString("state")) {
            "signed" -> {
                val tok = o.optString("token")
                val acc = o.optJSONObject("account")
                // A signed state still counts as Failed unless it carries both a non-empty token
                // and an account object, which is passed on as JSON text.
                if (tok.isNotEmpty() && acc != null) WaitAnswer.Signed(tok, acc.toString())
                else WaitAnswer.Failed
            }
            "waiting" -> WaitAnswer.Waiting
            else -> WaitAnswer.Failed
        }
    }

    override suspend fun playing(token: String, key: String, what: String, start: Boolean): BeatAnswer {
        val body = JSONObject().put("token", token).put("key", key)
            .put("what", what.take(60))
        // The start flag is sent only when true; otherwise the field is absent.
        if (start) body.put("start", true)
        val (code, o) = call("playing", body, token)
        if (code != 200 || o == null) return BeatAnswer.Failed
        return if (o.optBoolean("stop")) {
            // A blank or missing "by" falls back to "another device".
            BeatAnswer.Stop(o.optString("by").ifBlank { "another device" })
        } else BeatAnswer.Ok
    }

    /**
     * Posts stop=true to the same playing endpoint and ignores the reply.
     */
    override suspend fun stopped(token: String, key: String) {
        call(
            "playing",
            JSONObject().put("token", token).put("key", key).put("stop", true),
            token
        )
    }

    override suspend fun syncGet(token: String, v: Long): SyncResult? {
        // The known version travels as a query parameter on a GET.
        val (code, o) = call("sync?v=$v", token = token)
        // A reply without "v" counts as a failure, even with status 200.
        if (code != 200 || o == null || !o.has("v")) return null
        // When the server sets "same", data is null and only the version is returned.
        return SyncResult(
            o.optLong("v"),
            if (o.optBoolean("same")) null else SyncJson.data(o.optJSONObject("data"))
        )
    }

    override suspend fun syncPost(
        token: String, v: Long, changes: SyncChanges, first: Boolean
    ): SyncResult? {
        val body = JSONObject().put("v", v)
            .put("changes", SyncJson.changes(changes))
        // Like start in playing, first is sent only when true.
        if (first) body.put("first", true)
        val (code, o) = call("sync", body, token)
        // 413: the server refused the changes as too large
        if (code == 413) return SyncResult(v, null, true)
        if (code != 200 || o == null || !o.has("v")) return null
        return SyncResult(o.optLong("v"), SyncJson.data(o.optJSONObject("data")))
    }
}
