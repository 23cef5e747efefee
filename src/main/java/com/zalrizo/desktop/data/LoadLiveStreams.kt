/*
 * Downloads all live streams and builds Channel records while reading the JSON array, so the body
 * is never held as one string. Objects without a parseable non-zero stream_id are dropped.
 */
package com.zalrizo.desktop.data

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Live streams via get_live_streams. Streams + allocates from the reader directly (no whole-body
 *  string buffer). */
suspend fun fetchLiveStreams(c: Cred): ArrayList<Channel> = withContext(Dispatchers.IO) {
    Http.client.newCall(Xtream.api(c, "get_live_streams")).execute().use { r ->
        val out = ArrayList<Channel>(32_000)
        JsonReader(InputStreamReader(r.body!!.byteStream(), Charsets.UTF_8)).use { j ->
            if (j.peek() == JsonToken.BEGIN_ARRAY) {
                j.beginArray()
                while (j.hasNext()) {
                    var id = 0; var num = 0; var name = ""; var logo = ""; var cat = ""
                    var arch = false; var days = 0
                    j.beginObject()
                    while (j.hasNext()) when (j.nextName()) {
                        "stream_id" -> id = Xtream.str(j).toIntOrNull() ?: 0
                        "num" -> num = Xtream.str(j).toIntOrNull() ?: 0
                        "name" -> name = Xtream.str(j)
                        "stream_icon" -> logo = Xtream.str(j)
                        "category_id" -> cat = Xtream.str(j)
                        "tv_archive" -> arch = Xtream.str(j) == "1"
                        "tv_archive_duration" -> days = archiveDays(Xtream.str(j))
                        else -> j.skipValue()
                    }
                    j.endObject()
                    // For example, tv_archive "0" with a duration of 7 stores 0 days, so days are
                    // never set where archive is off.
                    if (id != 0) out.add(Channel(id, num, name, logo, cat, arch,
                                                 if (arch) days else 0))
                }
                j.endArray()
            }
        }
        out
    }
}
