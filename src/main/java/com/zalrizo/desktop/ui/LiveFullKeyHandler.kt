package com.zalrizo.desktop.ui

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent

/** Reference-stable key handler that forwards to the current LiveFull key handler. */
private class LiveFullKeyHandler(
    private val liveKeysNow: State<(KeyEvent) -> Boolean>,
) : (KeyEvent) -> Boolean {
    /**
     * Reads the state on each event, so the newest handler runs while this instance stays the
     * same.
     */
    override fun invoke(event: KeyEvent): Boolean = liveKeysNow.value.invoke(event)
}
