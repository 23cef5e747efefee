package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.BrowseData

// Title search over the loaded data.
internal suspend fun searchFound(d: BrowseData, q: String): List<BItem> =
    searchTitles(d, q)
