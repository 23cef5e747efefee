/*
 * Keeps the session's search index and filtered lists in step with its libraries. One coroutine
 * observes the libraries, the filter and the country picks as Compose snapshot state. Each change
 * is computed on the default dispatcher, and the results are written back on the main dispatcher.
 * The scope must be assigned before the watcher starts.
 */
package com.zalrizo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.zalrizo.desktop.data.Account
import com.zalrizo.desktop.data.AppSettings
import com.zalrizo.desktop.data.BrowseData
import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.Filter
import com.zalrizo.desktop.data.LiveData
import com.zalrizo.desktop.data.LiveLibrary
import com.zalrizo.desktop.data.Profile
import com.zalrizo.desktop.data.ProfileStore
import com.zalrizo.desktop.data.Reminder
import com.zalrizo.desktop.data.SearchEntry
import com.zalrizo.desktop.data.ShowLibrary
import com.zalrizo.desktop.data.Store
import com.zalrizo.desktop.data.VodLibrary
import com.zalrizo.desktop.data.VodOrder
import com.zalrizo.desktop.data.adultShownFor
import com.zalrizo.desktop.ui.L
import com.zalrizo.desktop.ui.Times
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Session {
    private lateinit var ctx: Context
    private lateinit var store: Store
    private lateinit var scope: CoroutineScope
    private lateinit var devices: Devices

    private var watching = false

    // Rebuilds the search index and the filtered lists whenever a library, the
    // filter or the country picks change. Started only once.
    private fun watchLists() {
        if (watching) return
        watching = true
        scope.launch {
            snapshotFlow {
                // The fifth entry is never read below. It is in the list only so that a change in
                // the country picks makes the list differ and triggers a new emission.
                listOf(live, movies, shows, filter, VodOrder.langsOf(myCountries)) }.collect {
                // Emissions that arrive before all three libraries are loaded are skipped. The
                // libraries are then reread from the properties, while the filter comes from the
                // emitted list.
                if (it[0] != null && it[1] != null && it[2] != null) {
                    withContext(Dispatchers.Default) { Search.build(live!!, movies!!, shows!!) }
                        .also { idx -> withContext(Dispatchers.Main) { searchIndex = idx } }
                    // The filtered lists, built off the main thread.
                    withContext(Dispatchers.Default) {
                        // All three libraries use the same Filter, and their results are published
                        // together in one main-thread block.
                        Triple(VodOrder.applyFilter(live!!, it[3] as Filter),
                               VodOrder.applyFilter(movies!!, it[3] as Filter),
                               VodOrder.applyFilter(shows!!, it[3] as Filter))
                    }
                        .also { (l, m, s) -> withContext(Dispatchers.Main) { liveData = l; moviesData = m; showsData = s } }
                }
            }
        }
    }

}
