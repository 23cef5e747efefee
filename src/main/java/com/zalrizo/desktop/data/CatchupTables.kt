package com.zalrizo.desktop.data

import androidx.compose.runtime.mutableIntStateOf
import com.zalrizo.desktop.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Catch-up listings per channel id, kept for the process lifetime and deduped so one channel is
 *  fetched once at a time. Bounded: three concurrent asks, fresh if under five minutes, retryable
 *  thirty seconds after a miss. Each answer is compared with the guide's listings for the channel;
 *  if the panel's clock is off, the times are moved back and the offset is logged once. */
object CatchupTables {
    private class Entry(val at: Long, val list: List<Epg>)

    private val map = ConcurrentHashMap<Int, Entry>()
    private val failed = ConcurrentHashMap<Int, Long>()
    private val asking = ConcurrentHashMap.newKeySet<Int>()
    /**
     * At most three fetches hold a permit at once; deduped callers never wait on it.
     */
    private val gate = Semaphore(3)
    /**
     * Backed by Compose state so readers of tick recompose when it changes.
     */
    private val tickState = mutableIntStateOf(0)

    var tick: Int
        get() = tickState.intValue
        private set(value) {
            tickState.intValue = value
        }

    private const val LIFE_MS = 5 * 60_000L

    /** The guide's listings for a channel id, or null when it has none; used to find how far the
     *  panel's times are off. Until wired, every channel reads as having no guide. */
    @Volatile var guideOf: (Int) -> List<Epg>? = { null }
    private val shiftLogged = ConcurrentHashMap.newKeySet<Long>()

    fun of(id: Int): List<Epg>? = map[id]?.list
    fun loading(id: Int): Boolean = id in asking

    /** Last attempt failed and nothing is in flight, so read it distinct from a still-fetching
     *  call. Read over [tick] so it refreshes as the table comes in. */
    fun failed(id: Int): Boolean = map[id] == null && failed.containsKey(id) && id !in asking

    suspend fun want(c: Cred, id: Int, force: Boolean = false) {
        val e = map[id]
        // An entry fetched under five minutes ago is reused unless forced.
        if (!force && e != null && System.currentTimeMillis() - e.at < LIFE_MS) return
        // A miss inside the backoff window answers from memory, so a fresh failure isn't
        // re-fetched; force bypasses both caches.
        if (!force && e == null && System.currentTimeMillis() - (failed[id] ?: 0L) < 30_000L) return
        // A second caller for the same id returns here, so only one fetch per channel runs at a
        // time.
        if (!asking.add(id)) return
        tick++ // loading(id) just went true
        try {
            var table = gate.withPermit { Xtream.epgTable(c, id) }
            table?.let { t ->
                val offset = guideOffset(t, runCatching { guideOf(id) }.getOrNull())
                if (offset != 0L) {
                    // The log is deduped by offset value, so each distinct offset is logged once
                    // per process, not once per channel.
                    if (shiftLogged.add(offset)) Log.i("catchup", "the panel's times are ${offset / 60} min off the guide: shown moved back")
                    table = t.map { it.copy(start = it.start - offset, stop = it.stop - offset) }
                }
            }
            // A null table stamps the failure time so the 30-second backoff starts, while an
            // answer clears that stamp and caches the table with its fetch time.
            if (table == null) failed[id] = System.currentTimeMillis() else { failed.remove(id); map[id] = Entry(System.currentTimeMillis(), table) }
        } finally {
            // Done in finally so an exception from the fetch still clears loading and allows a
            // later retry.
            asking.remove(id)
            tick++ // the fetch finished (answered or not): loading()/failed() read current
        }
    }
}
