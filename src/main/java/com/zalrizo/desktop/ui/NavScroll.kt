package com.zalrizo.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Whether the content under the header has been scrolled.
 * Observable state, so whatever reads it recomposes when the flag flips.
 */
internal object NavScroll { var scrolled by mutableStateOf(false) }
