package com.zalrizo.desktop.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Remembers, per channel id, the last height seen and whether the last try of that copy failed, so the
 * playable copy is chosen by evidence over time.
 */
object CopyStats {

    private val map = ConcurrentHashMap<Int, Seen>()

    /** A family pinned to one specific copy by the user.  Persisted alongside the strikes. */
    private val pins = ConcurrentHashMap<Int, Int>()

    /**
     * Observable counter.  The map's contents are invisible to Compose, so every load and mutation bumps
     * this to let dependent screens recompose.
     */
    var version by mutableIntStateOf(0)
        private set

    private var file: File? = null

    /** Load the remembered map and arm persistence.  Tolerant of a missing file. */
    fun load(f: File) {
        // Set first, so saves go to this file even when reading it fails.
        file = f
        try {
            f.readLines().forEach { line ->
                val p = line.split(' ')
                // "p family copy" = pin; "id height failAt" = strikes
                if (p.size == 3 && p[0] == "p") pins[p[1].toInt()] = p[2].toInt()
                else if (p.size == 3) map[p[0].toInt()] = Seen(p[1].toInt(), p[2].toLong())
            }
        } catch (_: Throwable) { /* unreadable file stops loading, never a crash */ }
        version++   // the map just filled — reorder anything open against it
    }

    private fun save() {
        version++   // every mutation re-renders reorder-sensitive screens (see [version])
        val f = file ?: return
        try {
            // Write to a sibling file and rename it over the original.
            val tmp = File(f.path + ".part")
            tmp.writeText(
                map.entries.joinToString("") { "${it.key} ${it.value.height} ${it.value.failAt}\n" } +
                pins.entries.joinToString("") { "p ${it.key} ${it.value}\n" }
            )
            // The original is deleted before the rename because renameTo may refuse to replace an
            // existing file. A failure between the two steps leaves only the ".part" file.
            f.delete()
            tmp.renameTo(f)
        } catch (_: Throwable) { /* best-effort */ }
    }

    fun height(id: Int): Int = map[id]?.height ?: 0

    fun played(id: Int, height: Int) {
        // A new id starts at height 0 and no failure, so a first play at any positive height
        // counts as a change and gets saved.
        val s = map.getOrPut(id) { Seen(0, 0L) }
        if (s.height != height || s.failAt != 0L) {   // only touch disk on an actual change
            s.height = height; s.failAt = 0L
            save()
        }
    }

    fun failed(id: Int) {
        map.getOrPut(id) { Seen(0, 0L) }.failAt = System.currentTimeMillis()
        save()
    }

    // A copy strikes out for a while, not forever.
    private const val DEAD_TTL_MS = 6 * 60 * 60_000L   // six hours

    /** Failed on last try (within [DEAD_TTL_MS]) → never prefer this copy. */
    fun dead(id: Int): Boolean {
        val s = map[id] ?: return false
        // A failAt of 0 means no failure is recorded; the copy revives once six hours have passed
        // since it failed.
        return s.failAt > 0 && System.currentTimeMillis() - s.failAt < DEAD_TTL_MS
    }

    /** Remembered preference score — bigger = tried first.  -100 when dead, the name's tag score when unknown. */
    fun score(c: Channel): Int {
        // Dead outranks everything, including a remembered height.
        if (dead(c.id)) return -100
        val h = height(c.id)
        if (h > 0) {
            // Remembered height dominates the catalogue hint.
            return when {
                // Example: a remembered 1080 scores 35, ahead of 720 at 22 and anything below 700
                // at 12.
                h >= 2000 -> 45
                h >= 1000 -> 35
                h >= 700 -> 22
                else -> 12
            }
        }
        return tagScore(c.name)
    }

    /** The user's pinned copy for this family, if set. */
    fun pin(family: Int): Int? = pins[family]

    /** Pin [family] to [copy] (or unpin with null), persisted. */
    fun setPin(family: Int, copy: Int?) {
        if (copy == null) pins.remove(family) else pins[family] = copy
        save()
    }

    /**
     * Mutable in place, so played/failed change the entry held by the map without putting it back.
     */
    private class Seen(var height: Int, var failAt: Long)
}
