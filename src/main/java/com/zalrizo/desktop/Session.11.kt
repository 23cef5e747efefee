package com.zalrizo.desktop

import com.zalrizo.desktop.data.AppSettings
import com.zalrizo.desktop.data.MovieInfo
import com.zalrizo.desktop.data.Prefs
import com.zalrizo.desktop.data.ProfileStore
import com.zalrizo.desktop.data.Progress
import com.zalrizo.desktop.data.ShowInfo
import com.zalrizo.desktop.data.Store
import com.zalrizo.desktop.data.SyncCore
import com.zalrizo.desktop.data.SyncLocal
import com.zalrizo.desktop.data.SyncProg
import com.zalrizo.desktop.data.hashPin
import java.util.concurrent.ConcurrentHashMap

class Session {
    private val prefs = Prefs()
    private val store = Store(prefs)
    private val devices = Devices(prefs)
    private val movieInfos = ConcurrentHashMap<Int, MovieInfo>()
    private val showInfos = ConcurrentHashMap<Int, ShowInfo>()

    /** Returns the settings with the PIN replaced by its hash, or cleared when no PIN is given. */
    private fun setPinSettings(pin: String?, s: AppSettings) =
        s.copy(pin = pin?.let { hashPin(it) } ?: "")

    /** Caches loaded movie details by their id. */
    private fun cacheMovieInfo(info: MovieInfo) {
        movieInfos[info.id] = info
    }

    /** Caches loaded show details by their id. */
    private fun cacheShowInfo(info: ShowInfo) {
        showInfos[info.id] = info
    }

    private fun progressFrom(k: String, sp: SyncProg): Progress? {
        // The ep field is split at the first colon only, so any later colons stay part of the ext.
        // A show id that is missing or not a number becomes 0.
        val parts = sp.ep.split(':', limit = 2)
        val showId = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val ext = parts.getOrNull(1).orEmpty()
        // The first character of k is a kind prefix, and the rest is the item id.
        val id = k.drop(1)
        return when (sp.kind) {
            "movie" -> {
                val m = movies?.byId(id.toIntOrNull() ?: return null) ?: return null
                Progress(k, "movie", id, sp.title.ifEmpty { m.name }, m.icon, sp.pos, sp.dur, ext.ifEmpty { m.ext }, sp.t, 0)
            }

            "episode" -> {
                val show = shows?.byId(showId) ?: return null
                // An episode with no ext after the colon cannot be resumed, so it is skipped.
                if (ext.isEmpty()) return null
                Progress(k, "episode", id, sp.title, show.cover, sp.pos, sp.dur, ext, sp.t, showId)
            }

            else -> null
        }
    }

    fun toggleFav(id: Int) {
        favs = if (id in favs) favs - id else favs + id
        // With no profile id, data goes to the shared prefs. Otherwise it goes to the store under
        // the profile's key.
        if (profile.id.isEmpty()) prefs.favs = favs.toList() else store.putInts(k("favs"), favs.toList())
        devices.changed()
    }

    fun watched(id: Int) {
        // The id moves to the front without duplicates, and the list is capped at 40.
        recent = (listOf(id) + recent.filterNot { it == id }).take(40)
        if (profile.id.isEmpty()) prefs.recent = recent else store.putInts(k("recent"), recent)
    }

    fun toggleMyMovie(id: Int) {
        myMovies = if (id in myMovies) myMovies - id else listOf(id) + myMovies
        store.putInts(k("myMovies"), myMovies)
        devices.changed()
    }

    fun toggleMyShow(id: Int) {
        myShows = if (id in myShows) myShows - id else listOf(id) + myShows
        store.putInts(k("myShows"), myShows)
        devices.changed()
    }

    fun saveProgress(p: Progress) {
        val before = progress
        val rest = progress.filterNot { it.key == p.key }
        // a finished item is dropped from the resume list; a finished episode is also marked watched
        val finished = p.dur > 0L && p.pos.toDouble() / p.dur > 0.95
        progress = (if (finished) rest else listOf(p) + rest).take(40)
        if (finished && p.kind == "episode" && p.id !in watchedEps) {
            // Only the last 800 ids are kept. Ids that are already present keep their place, so
            // the oldest entries are the ones dropped.
            watchedEps = (watchedEps + p.id).toList().takeLast(800).toSet()
            store.putStrings(k("watchedEps"), watchedEps.toList())
        }
        store.saveProgress(progress, k("progress"))
        // These keys were in the list before the save and are gone now. Usually that is the saved
        // item itself, once it passes 95%, or an entry pushed past the 40-item cap. They are sent
        // as finished so other devices drop them too.
        val gone = before.map { it.key }.toSet() - progress.map { it.key }.toSet()     // finished/cleared on this device
        devices.markFinished(gone.map { SyncCore.wireId(profile.id, it) })
        devices.changed()
    }

    fun progressOf(key: String): Progress? = progress.firstOrNull { it.key == key }

    fun rememberSearch(q: String) {
        val t = q.trim()
        // Queries of 0 or 1 characters after trimming are not recorded.
        if (t.length < 2) return
        // A repeat of an earlier search, ignoring case, replaces the older entry and moves to the
        // top. At most 8 searches are kept.
        searches = (listOf(t) + searches.filterNot { it.equals(t, true) }).take(8)
        store.putStrings("searches", searches)
    }

    private fun syncLocalKey(pid: String, base: String) = ProfileStore.key(pid, base)

    private fun applySyncKey(pid: String, base: String) = ProfileStore.key(pid, base)

    /** Splits the ids of one synced set and groups the second parts by the first. */
    private fun applySyncItems(l: SyncLocal, sc: SyncCore, set: String): Map<String, List<String>> =
        (l.sets[set] ?: emptySet()).mapNotNull { sc.split(it) }.groupBy({ it.first }, { it.second })

    /** Keeps the stored ids that are still wanted, in their order, then appends the new ones; writes only on change. */
    private fun applySyncMyList(m: List<String>, pid: String, base: String, prefix: Char) {
        // Only ids with this kind prefix and a numeric rest are kept.
        val want = m.filter { it.firstOrNull() == prefix }.mapNotNull { it.drop(1).toIntOrNull() }
        val key = applySyncKey(pid, base)
        val old = store.ints(key)
        val merged = old.filter { it in want } + want.filter { it !in old }
        if (merged != old) store.putInts(key, merged)
    }

    private fun applySyncStrings(pid: String, base: String, want: List<String>) {
        val key = applySyncKey(pid, base)
        val old = store.strings(key)
        // Ids that are no longer wanted are dropped, except "4K", which always stays. Kept ids
        // hold their stored order and new ids go at the end, so the store is rewritten only when
        // the list really changes.
        val merged = old.filter { it in want || it == "4K" } + want.filter { it !in old }
        if (merged != old) store.putStrings(key, merged)
    }

}
