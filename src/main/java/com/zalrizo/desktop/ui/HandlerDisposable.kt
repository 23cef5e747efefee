package com.zalrizo.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.input.key.KeyEvent

/** Disposable paired with the player-key handler: only clears the global slot when it still
 * points at this handler instance. */
private class HandlerDisposable(private val handler: (KeyEvent) -> Boolean) : DisposableEffectResult {
    override fun dispose() {
        // Compares by reference, so a newer handler registered later is left in place.
        if (PlayerKeys.handler === handler) PlayerKeys.handler = null
    }
}
