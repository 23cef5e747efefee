package com.zalrizo.desktop.play

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zalrizo.desktop.Log

/** The single shared preview player, handed between grid cards. */
object Previews {
    // Kept as a separate Lazy so callers can check whether the player was ever created.
    private val made = lazy { runCatching { PreviewPlayer() }.onFailure { Log.w("preview", it.message.toString()) }.getOrNull() }
    val player: PreviewPlayer? by made

    /** Which card currently owns the preview surface. */
    var owner by mutableStateOf<Any?>(null)
        private set

    /** Checked before a preview starts; no preview runs while it returns false. */
    var allowed: () -> Boolean = { false }

    /** Whether live previews are enabled. */
    var enabled by mutableStateOf(false)
    /** Whether previews play audio (vs muted). Takes effect the next time a preview starts. */
    var sound = false
    /** Claim the surface for card [who], start its preview (muted unless audio is on). */
    fun want(who: Any, key: String, url: String, startMs: Long) {
        if (!allowed()) return
        // If the player failed to start, it stays null and every later preview request does
        // nothing, without retrying.
        val p = player ?: return                     // no native player → stay quiet
        // The owner is set before playback starts, so a leave() from the previous card no longer
        // matches and cannot stop this preview.
        owner = who
        p.setSound(sound)
        p.play(key, url, startMs)
    }

    /** Card [who] lost hover/focus. Only stop if it still owns the surface (another card may have taken over). */
    fun leave(who: Any) {
        if (owner === who) {
            owner = null
            // Checking the Lazy first keeps stopping from creating the native player just to stop
            // it.
            if (made.isInitialized()) player?.stop()
        }
    }

    /** Stop any playing preview right now and clear [owner]. */
    fun stopAll() {
        owner = null
        if (made.isInitialized()) player?.stop()
    }

    /**
     * Elapsed position of the preview on [key] when it is playing, else null. Stops previews so the
     * caller can hand the position on to the main player.
     */
    fun takeOver(key: String): Long? {
        val p = player ?: return null
        // A preview that is still loading, paused or showing another key has no position worth
        // handing over.
        if (p.key != key || p.state != PreviewPlayer.State.Playing) return null
        // Only a positive position is worth handing over.
        val at = p.position()
        // The position is read before stopping, since stopping may reset it.
        stopAll()
        return at.takeIf { it > 0 }
    }

    /** Dispose a retained (paused) or failed leftover. */
    fun settle() { if (made.isInitialized()) player?.settle() }

    /**
     * Failures while releasing are swallowed, and calling this creates the player if it was never
     * made.
     */
    fun release() = runCatching { player?.release() }
}
