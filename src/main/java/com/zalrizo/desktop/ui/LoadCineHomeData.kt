/*
 * Suspending wrapper that calls cineHomeData directly in the caller's coroutine context.
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.BrowseData

internal suspend fun loadCineHomeData(movies: BrowseData, series: BrowseData): CineHomeData = cineHomeData(movies, series)
