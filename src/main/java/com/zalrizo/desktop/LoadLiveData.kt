/*
 * Builds live data by passing the live library and filter to Prepare.live; unlike browsing, it
 * takes no language list.
 */
package com.zalrizo.desktop

import com.zalrizo.desktop.data.Filter
import com.zalrizo.desktop.data.LiveData
import com.zalrizo.desktop.data.LiveLibrary
import com.zalrizo.desktop.data.Prepare

suspend fun loadLiveData(library: LiveLibrary, filter: Filter): LiveData =
    Prepare.live(library, filter)
