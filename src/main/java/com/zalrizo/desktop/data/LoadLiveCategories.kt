/*
 * Downloads live categories on the IO dispatcher and streams the JSON array into Category objects.
 * A body whose top level is not an array yields an empty list.
 */
package com.zalrizo.desktop.data

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Live categories via get_live_categories. Streams the JSON payload through a [JsonReader] instead
 *  of reading the whole body into a string. */
suspend fun fetchLiveCategories(c: Cred): ArrayList<Category> = withContext(Dispatchers.IO) {
    Http.client.newCall(Xtream.api(c, "get_live_categories")).execute().use { r ->
        val out = ArrayList<Category>()
        JsonReader(InputStreamReader(r.body!!.byteStream(), Charsets.UTF_8)).use { j ->
            if (j.peek() == JsonToken.BEGIN_ARRAY) {
                j.beginArray()
                while (j.hasNext()) {
                    // Reset for each object so a missing field cannot carry over the previous
                    // entry's value.
                    var id = ""; var name = ""
                    j.beginObject()
                    // Unknown keys are skipped so the reader stays on the next name.
                    while (j.hasNext()) when (j.nextName()) {
                        "category_id" -> id = Xtream.str(j)
                        "category_name" -> name = Xtream.str(j)
                        else -> j.skipValue()
                    }
                    j.endObject()
                    // Entries without an id are dropped, while a missing name is kept as empty.
                    if (id.isNotEmpty()) out.add(Category(id, name))
                }
                j.endArray()
            }
        }
        out
    }
}
