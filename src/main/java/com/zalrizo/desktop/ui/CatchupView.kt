package com.zalrizo.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key

// Day and row selection of the catch-up listing, moved by key presses.
internal class CatchupView {
    /**
     * Focus leaves this view only here; every other handled key still returns true, so the caller
     * sees it consumed.
     */
    var keys by mutableStateOf(false) // cleared when the start key is pressed on the first day
    var day by mutableIntStateOf(0)
    /**
     * -1 means no row is selected; the first Down then lands on 0 and the first Up is clamped to
     * 0.
     */
    var row by mutableIntStateOf(-1)

    // Row and day counts of the listing; `enter` runs on Enter.
    internal var rows = 0
    internal var days = 1
    internal var enter: () -> Unit = {}

    /** Forget the selected day and row; `keys` is left as it is. */
    fun reset() {
        day = 0
        row = -1
    }

    /** Handles a key press; returns false for keys it does not use. */
    fun key(key: Key): Boolean = when (key) {
        Key.DirectionUp -> {
            // With rows at 0 the range 0..-1 would be empty and coerceIn would throw, so the row
            // is left unchanged.
            if (rows > 0) row = (row - 1).coerceIn(0, rows - 1)
            true
        }
        Key.DirectionDown -> {
            if (rows > 0) row = (row + 1).coerceIn(0, rows - 1)
            true
        }
        Key.PageUp -> {
            // Moves six rows and clamps, so with 10 rows, row 3 goes to 0 and row 8 on PageDown
            // goes to 9.
            if (rows > 0) row = (row - 6).coerceIn(0, rows - 1)
            true
        }
        Key.PageDown -> {
            if (rows > 0) row = (row + 6).coerceIn(0, rows - 1)
            true
        }
        startKey -> {
            if (day > 0) {
                day -= 1
                // A new day drops the row selection, since that day's rows differ.
                row = -1
            } else {
                keys = false
            }
            true
        }
        endKey -> {
            if (day < days - 1) {
                day += 1
                row = -1
            }
            true
        }
        Key.Enter, Key.NumPadEnter -> {
            enter()
            true
        }
        else -> false
    }

}
