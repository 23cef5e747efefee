/*
 * Fetches a short guide for one stream with the quick client, passes titles and descriptions
 * through Xtream.b64, shifts timestamps by the panel shift, and returns the entries sorted by
 * start. Any failure other than cancellation gives null, including an unsuccessful status.
 */
package com.zalrizo.desktop.data

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.InputStreamReader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Short EPG via get_short_epg; an unsuccessful response or any failure other than cancellation
 *  yields null. */
suspend fun fetchShortEpgOrNull(c: Cred, id: Int, limit: Int): ArrayList<Epg>? = withContext(Dispatchers.IO) {
    val shift = LocalGuide.panelShift
    try {
        Xtream.quick.newCall(
            Xtream.api(c, "get_short_epg", mapOf("stream_id" to "$id", "limit" to "$limit"))
        ).execute().use { r ->
            if (!r.isSuccessful) return@withContext null
            val out = ArrayList<Epg>()
            JsonReader(InputStreamReader(r.body!!.byteStream(), Charsets.UTF_8)).use { j ->
                if (j.peek() == JsonToken.BEGIN_OBJECT) {
                    j.beginObject()
                    while (j.hasNext()) {
                        // Only an epg_listings array is walked, and every other key is skipped
                        // whole.
                        if (j.nextName() == "epg_listings" && j.peek() == JsonToken.BEGIN_ARRAY) {
                            j.beginArray()
                            while (j.hasNext()) {
                                var t = ""; var d = ""; var s = 0L; var e = 0L
                                j.beginObject()
                                while (j.hasNext()) when (j.nextName()) {
                                    "title" -> t = Xtream.b64(Xtream.str(j))
                                    "description" -> d = Xtream.b64(Xtream.str(j))
                                    "start_timestamp" -> s = Xtream.str(j).toLongOrNull() ?: 0L
                                    "stop_timestamp" -> e = Xtream.str(j).toLongOrNull() ?: 0L
                                    else -> j.skipValue()
                                }
                                j.endObject()
                                // Zero timestamps stay 0 instead of being shifted. For example,
                                // with shift 3600, start 1000000 becomes 996400.
                                out.add(Epg(t, d, if (s > 0) s - shift else s,
                                            if (e > 0) e - shift else e))
                            }
                            j.endArray()
                        } else j.skipValue()
                    }
                    j.endObject()
                }
            }
            // Lists of zero or one entry skip the sort.
            if (out.size > 1) out.sortBy { it.start }
            out
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Errors are dropped without logging, unlike the full-table fetch.
        null
    }
}
