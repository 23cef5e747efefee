package com.zalrizo.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zalrizo.desktop.data.Channel

/** The current live channel list, held as snapshot state outside any composable. */
internal object LiveNow {
    /**
     * Assigning a new list recomposes every reader; mutating the held list in place does not.
     */
    var list by mutableStateOf<List<Channel>>(emptyList())
}
