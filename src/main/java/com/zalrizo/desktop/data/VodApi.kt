package com.zalrizo.desktop.data

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** VOD listings and details over the provider's player_api.php. */
object VodApi {

    /** Dedicated details client with its own read and call timeouts. */
    private val detailsClient: OkHttpClient by lazy {
        // Deriving from the shared client keeps its connection pool and settings; the call timeout
        // of 18 seconds exceeds the 15 second read timeout, so a slow body can still fail on read
        // first.
        Http.client.newBuilder()
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(18, TimeUnit.SECONDS)
            .build()
    }

    internal fun req(c: Cred, action: String, extra: Map<String, String> = emptyMap()): Request {
        // toHttpUrl throws on a malformed server value, and addQueryParameter encodes the
        // credentials, so special characters in the password survive.
        val u = "${c.server}/player_api.php".toHttpUrl().newBuilder()
            .addQueryParameter("username", c.username)
            .addQueryParameter("password", c.password)
            .addQueryParameter("action", action)
        extra.forEach { (k, v) -> u.addQueryParameter(k, v) }
        return Request.Builder().url(u.build()).build()
    }

    /**
     * Consume a JSON-array response one object at a time, mapping each object
     * to [item] (return null to drop it). Includes an object only if [item]
     * returns non-null. A response that is not an array yields an empty list.
     */
    internal fun <T : Any> stream(
        c: Cred,
        action: String,
        item: JsonReader.() -> T?,
    ): List<T> {
        val out = ArrayList<T>()
        Http.client.newCall(req(c, action)).execute().use { r ->
            val body = r.body!!
            JsonReader(InputStreamReader(body.byteStream(), Charsets.UTF_8)).use { j ->
                if (j.peek() != JsonToken.BEGIN_ARRAY) return out
                j.beginArray()
                while (j.hasNext()) {
                    j.beginObject()
                    val v = j.item()
                    if (v != null) out += v
                    // endObject requires every name/value pair of the member to be consumed or
                    // skipped first, so the item lambda must not leave a value half-read; a
                    // non-object element in the array makes beginObject throw.
                    j.endObject() // skips any unread name/value pairs in this member
                }
                j.endArray()
            }
        }
        return out
    }

    internal fun categories(c: Cred, action: String): List<Category> = stream(c, action) {
        var id = ""
        var name = ""
        while (hasNext()) when (nextName()) {
            "category_id" -> id = str(this)
            "category_name" -> name = str(this)
            else -> skipValue()
        }
        // Categories without an id are dropped, while an empty name is kept.
        id.ifEmpty { null }?.let { Category(it, name) }
    }

    /** Movies: get_vod_categories + get_vod_streams, streamed → categories + catalog. */
    suspend fun movies(c: Cred): VodLibrary = withContext(Dispatchers.IO) {
        VodLibrary(
            categories(c, "get_vod_categories"),
            stream(c, "get_vod_streams") {
                // Fields keep these defaults when absent, so a movie missing rating or added sorts
                // as 0.
                var id = 0; var name = ""; var icon = ""; var cat = ""; var rating = 0f; var added = 0L; var ext = ""
                while (hasNext()) when (nextName()) {
                    "stream_id" -> id = str(this).toIntOrNull() ?: 0
                    "name" -> name = str(this)
                    "stream_icon" -> icon = str(this)
                    "category_id" -> cat = str(this)
                    "rating" -> rating = str(this).toFloatOrNull() ?: 0f
                    "added" -> added = str(this).toLongOrNull() ?: 0L
                    "container_extension" -> ext = str(this)
                    else -> skipValue()
                }
                // A missing, null or non-numeric stream_id all become 0, so such entries never
                // reach the catalog.
                if (id == 0) null else Movie(id, name, icon, cat, rating, added, ext)
            },
        )
    }

    /** Shows library, loaded on the IO dispatcher. */
    suspend fun shows(c: Cred): ShowLibrary = withContext(Dispatchers.IO) { loadShows(c) }

    /** One provider details request with a single retry, returning the whole payload.
     *  On repeated failure rethrows the last error. */
    internal fun details(r: Request): JSONObject {
        var last: Exception? = null
        repeat(2) {
            try {
                detailsClient.newCall(r).execute().use { resp ->
                    if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
                    // Returning from inside repeat exits details entirely on the first success;
                    // only thrown errors, including a non-2xx status, reach the catch and allow
                    // the second attempt.
                    return JSONObject(resp.body!!.string())
                }
            } catch (e: Exception) { last = e }
        }
        // The fallback message is reached only if no attempt ran, since any failed attempt sets
        // last.
        throw last ?: IllegalStateException("no answer")
    }

    /** Movie details (get_vod_info) → metadata + extension + category, and the full
     *  release date. */
    suspend fun movieInfo(c: Cred, id: Int): MovieInfo = withContext(Dispatchers.IO) {
        val o = details(req(c, "get_vod_info", mapOf("vod_id" to id.toString())))
        val info = o.optJSONObject("info") ?: JSONObject()
        val md = o.optJSONObject("movie_data") ?: JSONObject()
        MovieInfo(
            id = id,
            name = stringOrEmpty(info, "name").ifEmpty { stringOrEmpty(md, "name") },
            plot = stringOrEmpty(info, "plot").ifEmpty { stringOrEmpty(info, "description") },
            poster = stringOrEmpty(info, "movie_image").ifEmpty { stringOrEmpty(info, "cover_big") },
            backdrop = backdrop(info.opt("backdrop_path")),
            duration = stringOrEmpty(info, "duration"),
            genre = stringOrEmpty(info, "genre"),
            year = stringOrEmpty(info, "releasedate").ifEmpty { stringOrEmpty(info, "release_date") }.take(4),
            trailer = stringOrEmpty(info, "youtube_trailer"),
            cast = stringOrEmpty(info, "cast").ifEmpty { stringOrEmpty(info, "actors") },
            director = stringOrEmpty(info, "director"),
            ext = stringOrEmpty(md, "container_extension"),
            cat = stringOrEmpty(md, "category_id"),
            stringOrEmpty(info, "releasedate").ifEmpty { stringOrEmpty(info, "release_date") },
        )
    }

    /** Series details, loaded on the IO dispatcher. */
    suspend fun showInfo(c: Cred, id: Int): ShowInfo = withContext(Dispatchers.IO) { loadShowInfo(c, id) }

    /** A JSON field as a non-null plain string ("null"/absent → empty). */
    internal fun stringOrEmpty(obj: JSONObject, k: String): String =
        if (obj.isNull(k)) "" else obj.optString(k, "").let { if (it == "null") "" else it }

    /** `backdrop_path` is sometimes an array, sometimes a string — first string of it. */
    internal fun backdrop(v: Any?): String = when (v) {
        is JSONArray -> (0 until v.length()).map { v.optString(it) }.firstOrNull { it.isNotBlank() && it != "null" } ?: ""
        is String -> v
        else -> ""
    }

    /** Read a JSON scalar as text; non-scalars (nested objects/arrays) are consumed
     *  and skipped so the field is left empty instead of throwing mid-stream. */
    internal fun str(j: JsonReader): String = when (j.peek()) {
        // Null, booleans and numbers are normalised to text so callers parse only strings; a
        // number like 12 arrives as "12".
        JsonToken.NULL -> { j.nextNull(); "" }
        JsonToken.STRING, JsonToken.NUMBER -> j.nextString()
        JsonToken.BOOLEAN -> j.nextBoolean().toString()
        else -> { j.skipValue(); "" }
    }
}
