/*
 * Loads the series catalog. It fetches categories from get_series_categories and reads each object
 * in the get_series stream field by field into a Show, then wraps both in a ShowLibrary.
 */
package com.zalrizo.desktop.data

import com.google.gson.stream.JsonReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadShows(c: Cred): ShowLibrary = withContext(Dispatchers.IO) {
    val groups = VodApi.categories(c, "get_series_categories")
    // Each object in the stream is parsed here, and one without a usable series_id yields null.
    val items = VodApi.stream(c, "get_series") { val j: JsonReader = this
        var id = 0; var name = ""; var cover = ""; var cat = ""
        var rating = 0f; var mod = 0L; var genre = ""; var year = 0
        while (j.hasNext()) {
            when (j.nextName()) {
                "series_id" -> id = VodApi.str(j).toIntOrNull() ?: 0
                "name" -> name = VodApi.str(j)
                "cover" -> cover = VodApi.str(j)
                "category_id" -> cat = VodApi.str(j)
                "rating" -> rating = VodApi.str(j).toFloatOrNull() ?: 0f
                "last_modified" -> mod = VodApi.str(j).toLongOrNull() ?: 0L
                "releaseDate", "release_date" -> year =
                    VodApi.str(j).take(4).toIntOrNull() ?: year
                "genre" -> genre = VodApi.str(j).substringBefore(',').trim()
                else -> j.skipValue()
            }
        }
        // Without a release year, the year comes from the name, so "Dark (2017)" gives 2017.
        if (id == 0) null else Show(id, name, cover, cat, rating, mod, genre, if (year > 0) year else yearOf(name))
    }
    ShowLibrary(groups, items)
}
