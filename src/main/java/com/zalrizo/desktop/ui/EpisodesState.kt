package com.zalrizo.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Which season the list shows, where the cursor sits, and whether the cursor row is marked. */
internal class EpisodesState(season: Int, row: Int) {
    /**
     * Each field is Compose state, so changing it recomposes readers such as the episode rows.
     */
    var season by mutableIntStateOf(season)
    var row by mutableIntStateOf(row)
    var moved by mutableIntStateOf(0)  // >0 ⇒ the cursor row is marked in the list
}
