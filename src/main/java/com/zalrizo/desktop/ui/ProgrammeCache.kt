package com.zalrizo.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Epg
import com.zalrizo.desktop.data.LocalGuide
import com.zalrizo.desktop.data.Xtream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// A shared short-EPG cache for the channel TV guides. Entries expire like a programme guide's
// (guideShown / guideAskAgain), and the maps are concurrent because want() may write from coroutines
// while the UI reads.
internal open class ProgrammeCache(private val limit: Int) {
    private val map = ConcurrentHashMap<Int, Triple<Long, Int, List<Epg>>>()   // id -> (asked-at, guide version, programmes)
    private val asked = ConcurrentHashMap.newKeySet<Int>()                     // ids with a request in flight
    private val failedAt = ConcurrentHashMap<Int, Long>()                      // id -> when last failed (cooldown)
    private val gate = Semaphore(3)                                            // at most 3 in flight
    var tick by mutableIntStateOf(0)                                           // bumps when an entry lands
        private set

    // Shown cached only while it is this guide's and still fresh for what was written (guideShown decides,
    // taking into account whether the list is empty).
    fun of(id: Int): List<Epg>? = map[id]?.takeIf {
        it.second == LocalGuide.version && guideShown(it.first, it.third.isEmpty(), System.currentTimeMillis())
    }?.third

    private fun fresh(id: Int) = map[id]?.let {
        it.second == LocalGuide.version && !guideAskAgain(it.first, it.third.isEmpty(), System.currentTimeMillis())
    } ?: false

    // A failed fetch (a null result) is remembered for a while so a broken stream backs off rather than
    // retrying every time it is scrolled. An empty schedule is NOT a failure and is cached like a result.
    suspend fun want(session: Session, id: Int) {
        if (fresh(id)) return                                 // already have it and it is still current
        val now = System.currentTimeMillis()
        // A missing entry counts as 0L, so never-failed ids pass; one that failed at 10_000 is
        // skipped until 40_000.
        if (now - (failedAt[id] ?: 0L) < 30_000L) return      // broken: back off, don't hammer it
        // add is atomic, so only one concurrent caller per id proceeds; the rest return at once.
        if (!asked.add(id)) return                            // a request for this id is already in flight
        try {
            val v = LocalGuide.version
            val list = guideFile(session, id) ?: run {
                // No credentials: return without recording a failure; finally still clears the
                // in-flight mark.
                val cred = session.cred ?: return
                val fetched = gate.withPermit { Xtream.shortEpgOrNull(cred, id, limit) }
                // null = the fetch failed: remember when, and don't cache.
                // An empty list is a real answer and is cached below like any other.
                if (fetched == null) { failedAt[id] = System.currentTimeMillis(); return }
                fetched
            }
            // The guide changed while fetching, so this result belongs to an old version and is
            // dropped uncached.
            if (LocalGuide.version != v) return
            // Success ends any cooldown for this id.
            failedAt.remove(id)
            map[id] = Triple(System.currentTimeMillis(), v, list)
            // Readers of tick recompose and call of() again to see the new entry.
            tick++
        } finally { asked.remove(id) }
    }
}

/** Whether a guide asked for at [askedAt] may still be shown at [now]: an empty one for 10 minutes, a full one for 6 hours. */
internal fun guideShown(askedAt: Long, empty: Boolean, now: Long): Boolean =
    now - askedAt < if (empty) 10 * 60_000L else 6 * 3_600_000L

/** Whether a guide asked for at [askedAt] is due to be asked again at [now]: an empty one after 2 minutes, a full one after 30. */
internal fun guideAskAgain(askedAt: Long, empty: Boolean, now: Long): Boolean =
    now - askedAt >= if (empty) 2 * 60_000L else 30 * 60_000L
