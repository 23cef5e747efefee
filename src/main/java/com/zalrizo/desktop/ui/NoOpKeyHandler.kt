package com.zalrizo.desktop.ui

import androidx.compose.ui.input.key.KeyEvent

/** A no-op key handler. */
internal object NoOpKeyHandler : (KeyEvent) -> Boolean {
    /**
     * Returning false leaves every key event unhandled.
     */
    override fun invoke(event: KeyEvent) = false
}
