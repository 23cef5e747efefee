package com.zalrizo.desktop.ui

import androidx.compose.runtime.MutableState

/** Action that closes the open pane. */
private class ClosePaneAction(private val pane: MutableState<LPane>) : () -> Unit {
    /**
     * Sets the pane to None even when none is open.
     */
    override operator fun invoke() {
        pane.value = LPane.None
    }
}
