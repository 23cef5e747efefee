/*
 * Produces browsing data for movies by handing the library, filter and language list unchanged to
 * Prepare.movies.
 */
package com.zalrizo.desktop

import com.zalrizo.desktop.data.BrowseData
import com.zalrizo.desktop.data.Filter
import com.zalrizo.desktop.data.Prepare
import com.zalrizo.desktop.data.VodLibrary

suspend fun browseMovies(library: VodLibrary, filter: Filter, langs: List<String>): BrowseData =
    Prepare.movies(library, filter, langs)
