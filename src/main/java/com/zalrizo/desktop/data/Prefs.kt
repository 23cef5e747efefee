package com.zalrizo.desktop.data

import com.zalrizo.desktop.Context
import com.zalrizo.desktop.SharedPreferences

class Prefs(ctx: Context) {
    private val sp: SharedPreferences = ctx.getSharedPreferences("sp", 0)
    fun getToken() = sp.getString("token", null)
    fun setToken(v: String?) = sp.edit().putString("token", v).apply()
    fun getAccountJson() = sp.getString("account", null)
    fun setAccountJson(v: String?) = sp.edit().putString("account", v).apply()
    fun getConfigJson() = sp.getString("config", null)
    fun setConfigJson(v: String?) = sp.edit().putString("config", v).apply()
    fun getFavs(): List<Int> = ints("favs")
    fun setFavs(v: List<Int>) = putInts("favs", v)
    fun getRecent(): List<Int> = ints("recent")
    fun setRecent(v: List<Int>) = putInts("recent", v)
    fun getLastServer() = sp.getString("lastServer", null)
    fun setLastServer(v: String?) = sp.edit().putString("lastServer", v).apply()
    fun getLastPlayed() = sp.getString("lastPlayed", null)
    fun setLastPlayed(v: String?) = sp.edit().putString("lastPlayed", v).apply()
    // Which message this device has already seen; absent until one is stored.
    fun getSeenMessage() = sp.getString("seenMessage", null)
    fun setSeenMessage(v: String?) = sp.edit().putString("seenMessage", v).apply()
    /**
     * Zero until a value has been stored.
     */
    fun getLaterBuild(): Int = sp.getInt("laterBuild", 0)
    fun setLaterBuild(v: Int) = sp.edit().putInt("laterBuild", v).apply()

    // -1 until a value has been stored.
    fun getNewsSeen(): Int = sp.getInt("newsSeen", -1)
    fun setNewsSeen(v: Int) = sp.edit().putInt("newsSeen", v).apply()
    fun getHomeStyle(): String? = sp.getString("homeStyle", null)
    fun setHomeStyle(v: String?) = sp.edit().putString("homeStyle", v).apply()
    /** The last selected group. */
    fun getLastGroup(): String? = sp.getString("lastGroup", null)
    fun setLastGroup(v: String?) = sp.edit().putString("lastGroup", v).apply()
    /** Saved window placement. */
    fun getWindow(): String? = sp.getString("window", null)
    fun setWindow(v: String?) = sp.edit().putString("window", v).apply()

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
