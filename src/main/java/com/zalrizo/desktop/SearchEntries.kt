/*
 * Builds the search entry list by passing the LiveData and both BrowseData values, any of which
 * may be null, to Prepare.search unchanged.
 */
package com.zalrizo.desktop

import com.zalrizo.desktop.data.BrowseData
import com.zalrizo.desktop.data.LiveData
import com.zalrizo.desktop.data.Prepare
import com.zalrizo.desktop.data.SearchEntry

suspend fun searchEntries(
    ld: LiveData?, md: BrowseData?, sd: BrowseData?,
): List<SearchEntry> = Prepare.search(ld, md, sd)
