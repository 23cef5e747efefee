/*
 * Fetches one series' details with the get_series_info request on the IO dispatcher and builds a
 * ShowInfo from the reply. The "episodes" value may be an object keyed by season or an array of
 * season arrays. Both forms become ordered pairs of season label and episode list through eps, and
 * seasons that end up empty are dropped. Info fields fall back between alternate key names where
 * two are read.
 */
package com.zalrizo.desktop.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun loadShowInfo(c: Cred, id: Int): ShowInfo = withContext(Dispatchers.IO) {
    val o = VodApi.details(
        VodApi.req(
            c,
            "get_series_info",
            mapOf("series_id" to id.toString()),
        ),
    )
    val i = o.optJSONObject("info") ?: JSONObject()
    val seasons = ArrayList<Pair<String, List<Episode>>>()
    // Any other type, or a missing value, leaves the seasons list empty.
    when (val ep = o.opt("episodes")) {
        // Season keys are numbers, so sort them numerically.
        is JSONObject -> ep.keys().asSequence().sortedBy { it.toIntOrNull() ?: 0 }.forEach { k ->
            ep.optJSONArray(k)?.let { seasons.add(k to eps(it)) }
        }
        is JSONArray -> if (ep.length() > 0) {
            // Array positions become one-based labels, so index 0 is season "1".
            for (k in 0 until ep.length()) {
                ep.optJSONArray(k)?.let { seasons.add((k + 1).toString() to eps(it)) }
            }
        }
    }
    val name = VodApi.stringOrEmpty(i, "name")
    val plot = VodApi.stringOrEmpty(i, "plot")
    val cover = VodApi.stringOrEmpty(i, "cover")
    val backdrop = VodApi.backdrop(i.opt("backdrop_path"))
    val genre = VodApi.stringOrEmpty(i, "genre")
    val releaseDate = VodApi.stringOrEmpty(i, "releaseDate").ifEmpty { VodApi.stringOrEmpty(i, "release_date") }
    // A date such as "2019-05-01" gives "2019", and an empty date gives "".
    val year = releaseDate.take(4)
    val list = seasons.filter { it.second.isNotEmpty() }
    val cast = VodApi.stringOrEmpty(i, "cast").ifEmpty { VodApi.stringOrEmpty(i, "actors") }
    val director = VodApi.stringOrEmpty(i, "director")
    val trailer = VodApi.stringOrEmpty(i, "youtube_trailer")
    ShowInfo(
        id,
        name,
        plot,
        cover,
        backdrop,
        genre,
        year,
        list,
        cast,
        director,
        trailer,
        releaseDate,
    )
}

/**
 * Entries that are not objects are skipped. A missing or non-numeric episode_num falls back to the
 * one-based array position, so the third entry gets 3.
 */
private fun eps(a: JSONArray): List<Episode> =
    (0 until a.length()).mapNotNull { k ->
        val e = a.optJSONObject(k) ?: return@mapNotNull null
        val ei = e.optJSONObject("info") ?: JSONObject()
        Episode(
            id = VodApi.stringOrEmpty(e, "id"),
            num = VodApi.stringOrEmpty(e, "episode_num").toIntOrNull() ?: (k + 1),
            title = VodApi.stringOrEmpty(e, "title"),
            ext = VodApi.stringOrEmpty(e, "container_extension"),
            duration = VodApi.stringOrEmpty(ei, "duration"),
            plot = VodApi.stringOrEmpty(ei, "plot"),
            image = VodApi.stringOrEmpty(ei, "movie_image"),
        )
    }
