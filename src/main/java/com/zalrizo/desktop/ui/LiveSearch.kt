package com.zalrizo.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Request counter for the live search, held as snapshot state outside any composable. */
internal object LiveSearch {
    /**
     * Readers react to any change in the value, so each request should give a new number.
     */
    var ask by mutableIntStateOf(0)
}
