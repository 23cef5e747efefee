/*
 * Produces browsing data for shows by handing the show library, filter and language list unchanged
 * to Prepare.shows.
 */
package com.zalrizo.desktop

import com.zalrizo.desktop.data.BrowseData
import com.zalrizo.desktop.data.Filter
import com.zalrizo.desktop.data.Prepare
import com.zalrizo.desktop.data.ShowLibrary

suspend fun browseShows(library: ShowLibrary, filter: Filter, langs: List<String>): BrowseData =
    Prepare.shows(library, filter, langs)
