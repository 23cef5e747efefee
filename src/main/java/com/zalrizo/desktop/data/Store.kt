/*
 * Persists app state in one preferences file: playback progress as one JSON array of objects,
 * integer lists as comma-joined text, string lists as a JSON array, and single strings. The list
 * readers return an empty list when the stored text fails to parse. Each write replaces the whole
 * value under its key.
 */
package com.zalrizo.desktop.data

import com.zalrizo.desktop.Context
import com.zalrizo.desktop.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistent key-value state backed by the "sp-store" SharedPreferences.
 */
class Store(ctx: Context) {
    private val prefs: SharedPreferences = ctx.getSharedPreferences("sp-store", 0)

    // Progress rows persist as ONE JSON array under a single key.
    fun progress(key: String = "progress"): List<Progress> = try {
        // A missing key reads as "[]". A row lacking key, kind or id makes getString throw, which
        // empties the whole result, not just that row.
        val a = JSONArray(prefs.getString(key, "[]"))
        (0 until a.length()).map { a.getJSONObject(it).let { o ->
            Progress(
                key = o.getString("key"), kind = o.getString("kind"), id = o.getString("id"),
                title = o.optString("title"), image = o.optString("image"),
                pos = o.optLong("pos"), dur = o.optLong("dur"),
                ext = o.optString("ext"), at = o.optLong("at"),
                showId = o.optInt("showId"),
            )
        } }
    } catch (e: Exception) { emptyList() }

    fun saveProgress(list: List<Progress>, key: String = "progress") {
        val a = JSONArray()
        list.forEach { a.put(JSONObject()
            .put("key", it.key).put("kind", it.kind).put("id", it.id)
            .put("title", it.title).put("image", it.image)
            .put("pos", it.pos).put("dur", it.dur).put("ext", it.ext)
            .put("at", it.at).put("showId", it.showId)) }
        prefs.edit().putString(key, a.toString()).apply()
    }

    /**
     * An unset key gives "", which splits into one blank part and yields an empty list.
     * Non-integer parts are skipped, so "3,x,5" reads as [3, 5].
     */
    fun ints(k: String): List<Int> = prefs.getString(k, "")!!.split(",").mapNotNull { it.toIntOrNull() }
    fun putInts(k: String, v: List<Int>) { prefs.edit().putString(k, v.joinToString(",")).apply() }
    fun strings(k: String): List<String> = try {
        val a = JSONArray(prefs.getString(k, "[]"))
        (0 until a.length()).map { a.getString(it) }
    } catch (e: Exception) { emptyList() }
    fun putStrings(k: String, v: List<String>) { prefs.edit().putString(k, JSONArray(v).toString()).apply() }
    fun string(k: String): String? = prefs.getString(k, null)
    // Unlike the other writes, this one commits synchronously.
    fun putString(k: String, v: String?) { prefs.edit().putString(k, v).commit() }
}
