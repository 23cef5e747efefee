package com.zalrizo.desktop.data

/**
 * The “Skip Intro” button. Shown only for episodes with a positive forward
 * jump, early in playback, and not once it has been used.
 */
object SkipIntro {
    const val FROM_MS = 5_000L
    const val UNTIL_MS = 150_000L

    fun shows(kind: String, posMs: Long, jumpSec: Int, used: Boolean): Boolean =
        kind == "episode" && jumpSec > 0 && !used &&
            posMs in FROM_MS..UNTIL_MS

    /** Jump target, clamped below the end when the duration is known. */
    fun target(posMs: Long, jumpSec: Int, durMs: Long): Long {
        val t = posMs + jumpSec * 1000L
        // The cap is five seconds before the end but never below the current position, so the jump
        // never goes backward. For example, at posMs 3000 and durMs 6000 the target is 3000.
        return if (durMs > 0) t.coerceAtMost((durMs - 5_000).coerceAtLeast(posMs)) else t
    }
}
