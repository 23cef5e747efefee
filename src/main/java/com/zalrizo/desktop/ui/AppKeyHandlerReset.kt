package com.zalrizo.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * The shell's DisposableEffect returns this, so the key handler is replaced when the shell leaves.
 */
class AppKeyHandlerReset : DisposableEffectResult {
    override fun dispose() {
        // Returning false reports every key as unhandled once the shell is gone.
        AppKeys.handler = { false } // reset the key hook when the shell leaves composition
    }
}
