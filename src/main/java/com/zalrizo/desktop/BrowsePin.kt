package com.zalrizo.desktop

import androidx.compose.runtime.internal.StabilityInferred
import com.zalrizo.desktop.data.BItem

// Pinned browse row: a named list of movie or series items.
@StabilityInferred(parameters=0)
data class BrowsePin(val series: Boolean, val name: String, val items: List<BItem>)
