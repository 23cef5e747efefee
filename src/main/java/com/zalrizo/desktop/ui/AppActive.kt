package com.zalrizo.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.KeyboardFocusManager
import javax.swing.Timer

/**
 * Whether the app is frontmost. Debounced so the brief null while focus hops to a sibling window
 * doesn't read as the app going away.
 */
object AppActive {
    var on by mutableStateOf(true)
        private set
    // Only the LATEST pending check may decide — each lost-focus schedules one.
    @Volatile private var lostAt = 0L

    init {
        val kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        kfm.addPropertyChangeListener("activeWindow") { e ->
            if (e.newValue != null) { lostAt = 0; on = true; return@addPropertyChangeListener }
            // Each loss stamps its own time, and the timer only acts if that stamp is still the
            // latest.
            val t = System.nanoTime(); lostAt = t
            // One-shot re-check after 400 ms; only clears [on] if no newer change happened meanwhile.
            Timer(400) { if (lostAt == t && kfm.activeWindow == null) on = false }
                .apply { isRepeats = false }.start()
        }
    }
}
