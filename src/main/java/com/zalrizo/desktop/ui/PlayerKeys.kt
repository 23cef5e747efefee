package com.zalrizo.desktop.ui

import androidx.compose.ui.input.key.KeyEvent
import java.awt.KeyboardFocusManager

// A Swing global dispatcher sees every key event regardless of what has focus, so the player
// registers a handler here.
object PlayerKeys {
    /**
     * Null lets every key event through untouched.
     */
    var handler: ((KeyEvent) -> Boolean)? = null
    // Key-typed events are skipped; pressed and released events go to the handler, and a handler
    // that throws counts as not consumed.
    init {
        // Registered once, when PlayerKeys is first used.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher { e ->
            val h = handler ?: return@addKeyEventDispatcher false
            if (e.id == java.awt.event.KeyEvent.KEY_TYPED) return@addKeyEventDispatcher false
            // True consumes the event, so the focused component never receives it.
            runCatching { h(composeKey(e)) }.getOrDefault(false)
        }
    }
}
