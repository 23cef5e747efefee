package com.zalrizo.desktop

import com.zalrizo.desktop.data.BItem

// Pinned browse row: a named list of movie or series items.
data class BrowsePin(val series: Boolean, val name: String, val items: List<BItem>)
