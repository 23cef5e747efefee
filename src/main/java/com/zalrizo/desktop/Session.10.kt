package com.zalrizo.desktop

import com.zalrizo.desktop.data.PROFILE_COLORS
import com.zalrizo.desktop.data.Prefs
import com.zalrizo.desktop.data.Profile
import com.zalrizo.desktop.data.ProfileStore
import com.zalrizo.desktop.data.Progress
import com.zalrizo.desktop.data.Store
import com.zalrizo.desktop.data.SyncCore
import com.zalrizo.desktop.data.SyncLocal
import com.zalrizo.desktop.data.isAdult

// App-wide session state: catalog, profiles, favourites and watch progress.
class Session(private val prefs: Prefs, private val store: Store) {
    // A progress entry is adult if its title is, or if the name of its movie's
    // or show's category is.
    private fun progressAdult(p: Progress): Boolean {
        if (isAdult(p.title)) return true
        val cat = when (p.kind) {
            "movie" -> p.id.toIntOrNull()?.let { movies?.byId(it)?.cat }
                ?.let { id -> movies?.groups?.find { it.id == id }?.name }
            "episode" -> shows?.byId(p.showId)?.cat
                ?.let { id -> shows?.groups?.find { it.id == id }?.name }
            else -> null
        }
        return cat != null && isAdult(cat)
    }
    // Merges synced state into the local profiles and into each profile's
    // own store scope.
    fun applySync(l: SyncLocal) {
        // 1. Profiles: keep the main profile (empty id) even if the sync
        //    doesn't carry it, and keep at most 5.
        val byWire = profiles.associateBy { SyncCore.wireProfile(it.id) }
        val next = l.profiles.map { (wire, f) ->
            val old = byWire[wire]
            Profile(
                id = SyncCore.localProfile(wire),
                name = (f["name"] as? String)?.take(20)?.ifBlank { null } ?: old?.name ?: "Me",
                color = (f["color"] as? Number)?.toLong() ?: old?.color ?: PROFILE_COLORS[0].toLong(),
                kids = f["kids"] as? Boolean ?: false,
                avatar = (f["avatar"] as? Number)?.toInt() ?: 0,
                locked = f["locked"] as? Boolean ?: false,
            )
        }.toMutableList()
        // The main profile is re-added at the front only when the sync lacks it, taken from the
        // "main" wire entry, the current main profile, or a fresh default, so take(5) never drops
        // it.
        if (next.none { it.id.isEmpty() })
            next.add(0, byWire["main"] ?: profiles.find { it.id.isEmpty() }
                ?: Profile("", "Me", PROFILE_COLORS[0].toLong(), false))
        val kept = next.take(5)
        if (kept != profiles) { profiles = kept; ProfileStore.save(store, kept) }

        // 2. Per-profile merge. Order-preserving union of sets (favourites,
        //    my list, hidden, countries); synced progress replaces local.
        val pids = (kept.map { it.id } +
            l.sets.values.flatten().mapNotNull { SyncCore.split(it)?.first }).distinct()
        val favsAll = applySyncItems(l, SyncCore, "favourites")
        val mineAll = applySyncItems(l, SyncCore, "mylist")
        val hidAll  = applySyncItems(l, SyncCore, "hidden")
        val ctryAll = applySyncItems(l, SyncCore, "countries")
        for (pid in pids) {
            val f = favsAll[pid].orEmpty().mapNotNull { it.toIntOrNull() }
            val oldF = if (pid.isEmpty()) prefs.favs else store.ints(applySyncKey(pid, "favs"))
            // Keeps local order for favourites still present in the sync, then appends new synced
            // ones; local favourites missing from the sync are dropped.
            val newF = oldF.filter { it in f } + f.filter { it !in oldF }
            if (newF != oldF)
                if (pid.isEmpty()) prefs.favs = newF else store.putInts(applySyncKey(pid, "favs"), newF)
            val m = mineAll[pid].orEmpty()
            applySyncMylist(m, pid, "myMovies", 'm')
            applySyncMylist(m, pid, "myShows", 's')
            applySyncStrings(pid, "hidden", hidAll[pid].orEmpty())
            applySyncStrings(pid, "countries", ctryAll[pid].orEmpty())

            val want = l.progress.mapNotNull { (w, sp) ->
                val (p, k) = SyncCore.split(w) ?: return@mapNotNull null
                if (p == pid) k to sp else null
            }.toMap()
            val old = store.progress(applySyncKey(pid, "progress"))
            val oldByKey = old.associateBy { it.key }
            // A synced entry updates only pos, dur and t of a matching local entry, keeping its
            // other fields; unmatched keys build a new entry.
            val merged = (want.mapNotNull { (k, sp) ->
                oldByKey[k]?.copy(pos = sp.pos, dur = sp.dur, t = sp.t) ?: progressFrom(k, sp)
            } + old.filter { !want.containsKey(it.key) && progressAdult(it) })
                // local entries missing from the sync survive only if adult
                .sortedByDescending { it.t }
                .take(40)
            if (merged != old) store.saveProgress(merged, applySyncKey(pid, "progress"))
        }

        // 3. Active profile gone: switch to the first one, keeping the picker state.
        val cur = kept.find { it.id == profile.id }
        // Switching resets picker state through chooseProfile, so pickingProfile is saved and
        // restored around it; returning skips the reload below.
        if (cur == null) { val pk = pickingProfile; chooseProfile(kept.first()); pickingProfile = pk; return }
        profile = cur
        // Reloads the active profile's state from storage after the merge has written it.
        favs = loadFavs(); myMovies = store.ints(k("myMovies"))
        myShows = store.ints(k("myShows"))
        progress = store.progress(k("progress"))
        hidden = store.strings(k("hidden")).toSet()
        readCountries()
    }
}
