package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.BrowseData

/** Builds the home rows from the two browse data sets. */
private suspend fun homeRowsData(m: BrowseData, s: BrowseData): HomeData = homeData(m, s)
