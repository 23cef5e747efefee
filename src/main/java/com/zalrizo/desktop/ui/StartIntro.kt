package com.zalrizo.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import com.zalrizo.desktop.data.AppSettings

/**
 * Shared state of the launch intro animation: [arm] it at startup, [end] it once the hand-off to
 * the main window is done. A click or key press calls [skip].
 */
object StartIntro {
    /** Set by [arm]; while false the intro is never shown. */
    @Volatile private var armed = false

    /** Hand-off done. Snapshot state, so the UI recomposes when it changes. */
    private var ended by mutableStateOf(false)

    /** System.nanoTime() when skipped, else 0. */
    @Volatile internal var skipAt = 0L; private set

    /** True while the intro should still be drawn: armed, not yet ended, and not in inline test mode. */
    val showing: Boolean get() = armed && !ended && !TestMode.inline

    /** Arm the intro when the settings enable it; with [sound] and the start sound enabled, preload the intro sound. */
    fun arm(settings: AppSettings, sound: Boolean) {
        // With the animation off, armed stays false and showing is false for good.
        if (!settings.startAnimation) return
        armed = true
        if (sound && settings.startSound) IntroSound.load()
    }

    /** Skip: mark the time and fade the intro sound out. Only the first call while showing counts. */
    fun skip() {
        // skipAt is non-zero after the first skip, so repeated clicks or keys do not restart the
        // sound fade.
        if (!showing || skipAt != 0L) return
        skipAt = System.nanoTime()
        IntroSound.fadeOut()
    }

    /** Key handler while the intro is showing: a key press skips it, and every key event is swallowed. */
    fun onKey(e: KeyEvent): Boolean {
        // Not showing: return false so the key reaches other handlers.
        if (!showing) return false
        if (e.type == KeyEventType.KeyDown) skip()
        // While showing, key-up and repeat events are swallowed too, not just the press.
        return true
    }

    /** End the intro. Idempotent. */
    internal fun end() { ended = true }
}
