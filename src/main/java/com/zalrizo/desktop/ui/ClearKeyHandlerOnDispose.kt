package com.zalrizo.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.input.key.KeyEvent

/** Clears PlayerKeys only if it still holds [h], so a handler installed by another mount is left alone. */
internal fun ClearKeyHandlerOnDispose(h: (KeyEvent) -> Boolean): DisposableEffectResult =
    object : DisposableEffectResult {
        // Identity comparison matters: an equal but different lambda from a newer mount must not
        // be cleared.
        override fun dispose() {
            if (PlayerKeys.handler === h) PlayerKeys.handler = null
        }
    }
