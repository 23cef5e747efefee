package com.zalrizo.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.CopyStats
import com.zalrizo.desktop.data.bestFirst

/**
 * Picks which same-show copy plays, and retries the NEXT one on failure, so a
 * copy that won't start never gets stuck on. [tried] is cleared on every
 * [choose] or [chose], so each open retries fresh.
 */
object CopyPick {
    private val tried = HashSet<Int>()

    /** The pinned copy of [c]'s show, else the best-ranked one; [c] itself when it has no family. */
    fun choose(session: Session, c: Channel): Channel {
        // Cleared at every fresh open, so copies that failed in an earlier session can be offered
        // again.
        tried.clear()
        val fam = session.liveData?.family(c.id)
            ?: return c
        // A pin is looked up by the first copy's id. If the pinned id is no longer in the family,
        // the pick falls back to the best-ranked copy.
        val pin = CopyStats.pin(fam.copies.first().id)
            ?.let { id -> fam.copies.firstOrNull { it.id == id } }
        val best = pin ?: bestFirst(fam.copies).first()
        // The started copy counts as tried, so next() never re-offers it.
        tried += best.id
        return best
    }

    /** The user picked [id] by hand — treat it as the attempt, so a failure
     *  retries the NEXT copy instead of re-offering the one that just died. */
    fun chose(id: Int) {
        tried.clear()
        tried += id
    }

    /** The next family copy to retry after [id] failed, or null when exhausted. */
    fun next(session: Session, id: Int): Channel? {
        val fam = session.liveData?.family(id) ?: return null
        // Copies already tried or marked dead are skipped in best-first order. Null ends the retry
        // chain once every copy is used.
        val n = bestFirst(fam.copies).firstOrNull { it.id !in tried && !CopyStats.dead(it.id) }
            ?: return null
        tried += n.id
        return n
    }

    // Brief notice for the overlay, with the time it was set.
    var note by mutableStateOf("")
        private set
    var noteAt by mutableLongStateOf(0L)
        private set

    /**
     * The time is stored with the text so the overlay can tell how long ago the notice was set.
     */
    fun say(text: String) { note = text; noteAt = System.currentTimeMillis() }
}
