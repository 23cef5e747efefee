package com.zalrizo.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Escape consumes the event while the query is not empty and clears it on key up.
internal class CineSearchEscapeHandler(private val query: MutableState<String>) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Escape with an empty query returns false, so other handlers still receive it.
        if (event.key != Key.Escape || !query.value.isNotEmpty()) return false
        // KeyDown is consumed too but only KeyUp clears, so one press clears once.
        if (event.type == KeyEventType.KeyUp) query.value = ""
        return true
    }
}
