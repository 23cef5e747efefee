package com.zalrizo.desktop.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One Escape handler for every overlay in the app.
 *
 * Escape closes the most recently opened overlay on the press, gives the focus back to the
 * main window, and the matching release is swallowed.
 */
internal object MenuEsc {
    /**
     * Copy-on-write so the key dispatcher can read it while overlays add or remove handlers from
     * other code.
     */
    private val open = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Set on a handled press so the matching release does not reach whatever gains focus next.
     */
    @Volatile private var swallowUp = false

    // Registered with the focus manager the first time it is needed.
    private val dispatcher: KeyEventDispatcher by lazy {
        KeyEventDispatcher { e ->
            if (e.keyCode != KeyEvent.VK_ESCAPE) return@KeyEventDispatcher false
            when (e.id) {
                KeyEvent.KEY_PRESSED -> {
                    // With no overlay open, Escape is left for the rest of the app.
                    val close = open.lastOrNull() ?: return@KeyEventDispatcher false
                    // Removed before running, so a handler that calls remove itself finds nothing
                    // left.
                    open.remove(close)
                    close()
                    swallowUp = true
                    MainFocus.restore()
                    true
                }
                KeyEvent.KEY_RELEASED -> {
                    if (swallowUp) {
                        swallowUp = false
                        true
                    } else false
                }
                else -> false
            }
        }.also {
            // Only added once, since the lazy block runs a single time.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(it)
        }
    }

    fun add(close: () -> Unit) {
        // Touching the lazy property is what installs the dispatcher.
        dispatcher
        open.add(close)
    }

    fun remove(close: () -> Unit) { open.remove(close) }

    /**
     * The same rules for Compose key events, sharing the flag with the AWT path so one release is
     * swallowed once.
     */
    fun onKey(e: androidx.compose.ui.input.key.KeyEvent): Boolean {
        if (e.key != Key.Escape) return false
        // Checked before the KeyDown test, since a swallowed release is not a press.
        if (e.type == KeyEventType.KeyUp && swallowUp) {
            swallowUp = false
            return true
        }
        if (e.type != KeyEventType.KeyDown) return false
        val close = open.lastOrNull() ?: return false
        open.remove(close)
        close()
        swallowUp = true
        MainFocus.restore()
        return true
    }
}
