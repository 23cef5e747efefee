package com.zalrizo.desktop.data

import com.zalrizo.desktop.Context
import com.zalrizo.desktop.SharedPreferences

class Prefs(ctx: Context) {
    private val sp: SharedPreferences = ctx.getSharedPreferences("sp", 0)
    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()
    var accountJson: String?
        get() = sp.getString("account", null)
        set(v) = sp.edit().putString("account", v).apply()
    var configJson: String?
        get() = sp.getString("config", null)
        set(v) = sp.edit().putString("config", v).apply()
    var favs: List<Int>
        get() = ints("favs")
        set(v) = putInts("favs", v)
    var recent: List<Int>
        get() = ints("recent")
        set(v) = putInts("recent", v)
    var lastServer: String?
        get() = sp.getString("lastServer", null)
        set(v) = sp.edit().putString("lastServer", v).apply()
    var lastPlayed: String?
        get() = sp.getString("lastPlayed", null)
        set(v) = sp.edit().putString("lastPlayed", v).apply()
    // Which message this device has already seen; absent until one is stored.
    var seenMessage: String?
        get() = sp.getString("seenMessage", null)
        set(v) = sp.edit().putString("seenMessage", v).apply()
    /**
     * Zero until a value has been stored.
     */
    var laterBuild: Int
        get() = sp.getInt("laterBuild", 0)
        set(v) = sp.edit().putInt("laterBuild", v).apply()

    // -1 until a value has been stored.
    var newsSeen: Int
        get() = sp.getInt("newsSeen", -1)
        set(v) = sp.edit().putInt("newsSeen", v).apply()
    var homeStyle: String?
        get() = sp.getString("homeStyle", null)
        set(v) = sp.edit().putString("homeStyle", v).apply()
    /** The last selected group. */
    var lastGroup: String?
        get() = sp.getString("lastGroup", null)
        set(v) = sp.edit().putString("lastGroup", v).apply()
    /** Saved window placement. */
    var window: String?
        get() = sp.getString("window", null)
        set(v) = sp.edit().putString("window", v).apply()

    /** Stored newest-first, one entry per id — played() enforces that every
     *  time it writes. */
    fun getPlayedFilms(): List<Int> = ints("playedFilms")
    fun getPlayedShows(): List<Int> = ints("playedShows")
    /** Record that something was played. Newest first, capped; playing the
     *  id that is already on top does nothing. */
    fun played(film: Boolean, id: Int) {
        val k = if (film) "playedFilms" else "playedShows"
        val cur = ints(k)
        // Skips the write when nothing would change.
        if (cur.firstOrNull() == id) return
        // Moves an existing id to the front instead of duplicating it, then keeps the newest 300;
        // e.g. [5,3,7] played 7 gives [7,5,3].
        putInts(k, (listOf(id) + cur.filter { it != id }).take(300))
    }

    /** Empty stored list reads back as empty, never [""]. */
    private fun ints(k: String): List<Int> =
        sp.getString(k, "")!!.split(',').mapNotNull { it.toIntOrNull() }
    private fun putInts(k: String, v: List<Int>) =
        sp.edit().putString(k, v.joinToString(",")).apply()
    /**
     * Clears only the sign-in data; favourites, history and other settings stay.
     */
    fun signOut() = sp.edit().remove("token").remove("account").apply()
}
