package com.zalrizo.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * Shared state for start-over-now: the current [key] (snapshot state), the [full] flag and the
 * [backFull] callback.
 */
object StartOverNow {
    /**
     * Only key is snapshot state. Changes to full or backFull do not trigger recomposition.
     */
    var key: String? by androidx.compose.runtime.mutableStateOf(null)
    var full: Boolean = false
    var backFull: () -> Unit = {}
}
