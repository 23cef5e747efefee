package com.zalrizo.desktop

import com.zalrizo.desktop.data.BrowseData
import com.zalrizo.desktop.data.Filter
import com.zalrizo.desktop.data.LiveData
import com.zalrizo.desktop.data.LiveLibrary
import com.zalrizo.desktop.data.ShowLibrary
import com.zalrizo.desktop.data.VodLibrary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

// --- group/filter/search computation --------------------------------------------------------

/**
 * Collects the library, filter and language inputs and prepares the live, movie and show
 * data plus the search index. Results are memoized against the input libraries, so an
 * unchanged library reuses its prepared data; a filter change resets all of them and a
 * language change resets movies and shows.
 */
internal class WatchListsCollector(private val session: Session) : FlowCollector<List<Any?>> {
    /**
     * Expects exactly five inputs in order: live, movie and show libraries (each may be null),
     * then the filter and the language list.
     */
    override suspend fun emit(v: List<Any?>) {
        @Suppress("UNCHECKED_CAST")
        val l = v[0] as LiveLibrary?; val m = v[1] as VodLibrary?; val s = v[2] as ShowLibrary?
        val f = v[3] as Filter; val langs = v[4] as List<String>
        // A changed filter clears every memo slot, so all three libraries are rebuilt with the new
        // filter below.
        if (f != session.preparedFilter) { session.preparedFrom.fill(null); session.preparedFilter = f }
        // Only movies and shows take languages, so live data stays memoized across a language
        // change.
        if (langs != session.preparedLangs) { session.preparedFrom[1] = null; session.preparedFrom[2] = null; session.preparedLangs = langs }

        val ld = when {
            l == null -> null
            // Reuse is keyed on reference identity, not equality: an equal but newly loaded
            // library is prepared again.
            l === session.preparedFrom[0] -> session.liveData
            else -> withContext(Dispatchers.Default) { loadLiveData(l, f) }
        }
        // Records the result and its source together; a null library stores null data and a null
        // slot, so a later non-null library always loads.
        if (l !== session.preparedFrom[0]) { session.liveData = ld; session.preparedFrom[0] = l }
        val md = when {
            m == null -> null
            m === session.preparedFrom[1] -> session.moviesData
            else -> withContext(Dispatchers.Default) { browseMovies(m, f, langs) }
        }
        if (m !== session.preparedFrom[1]) { session.moviesData = md; session.preparedFrom[1] = m }
        val sd = when {
            s == null -> null
            s === session.preparedFrom[2] -> session.showsData
            else -> withContext(Dispatchers.Default) { browseShows(s, f, langs) }
        }
        if (s !== session.preparedFrom[2]) { session.showsData = sd; session.preparedFrom[2] = s }

        // The search index is rebuilt on every emission, even when all three prepared results were
        // reused.
        session.searchIndex = withContext(Dispatchers.Default) { searchEntries(ld, md, sd) }
    }
}
