package com.zalrizo.desktop.ui

// Calls onHover when the pointer is over the row.
class ProgrammeRowHover(private val press: Press, private val onHover: () -> Unit) {
    suspend fun run() {
        // Checks the hover state once per run; nothing happens when the pointer is outside.
        if (press.hovered) onHover()
    }
}
