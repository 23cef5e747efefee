package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.BrowseData

// Build the browse models from the loaded data.
internal suspend fun loadBrowse(d: BrowseData, series: Boolean): BrowseBuilt = built(d, series)
