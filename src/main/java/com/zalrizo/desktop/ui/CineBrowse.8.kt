package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BrowseData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CineBrowseScreen(session: Session, series: Boolean) {
    val d: BrowseData = if (series) session.series else session.movies
    // Keyed on d and series, so switching between films and series resets this to null and shows
    // skeletons until the new build finishes.
    var built by remember(d, series) { mutableStateOf<BrowseBuilt?>(null) }
    // Builds off the main thread on a snapshot copy of saved. The same keys cancel a build that is
    // still running for the previous data.
    LaunchedEffect(d, series) { built = withContext(Dispatchers.Default) { buildBrowse(d, series, session.saved.toList()) } }
    // Copied to a local because a delegated state property cannot be smart-cast after the null
    // check.
    val bb = built

    var f by remember { mutableStateOf(Filters()) }
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Must equal the index of the result grid item in the LazyColumn below. Adding or removing
    // items above the grid makes toGrid land on the wrong row.
    val gridAt = 13

    // Scrolls the main list down to the result grid.
    fun toGrid() {
        scope.launch { list.animateScrollToItem(gridAt) }
    }

    // Series entries need a positive showId and film entries a numeric id, so the byId lookup
    // below has a usable key.
    val resume = session.continueList
        .filter { !it.done && ((series && it.showId > 0) || (!series && it.id.toIntOrNull() != null)) }
        .sortedByDescending { it.updated }.take(24)

    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize(), state = list) {
            item {
                // The hero only plays while the list is scrolled near the top.
                if (bb != null && bb.slides.isNotEmpty()) {
                    CjHero(session, bb.slides, list.firstVisibleItemIndex == 0 && list.firstVisibleItemScrollOffset < 400)
                } else {
                    SkelHero()
                }
            }
            item {
                if (bb != null) {
                    CjTiles("Browse by provider", bb.providers) { t ->
                        f = Filters(t.key)
                        toGrid()
                    }
                }
            }
            item {
                if (bb != null) {
                    CjTiles("Browse by category", bb.tiles) { t ->
                        f = Filters(t.key)
                        toGrid()
                    }
                }
            }
            item {
                CjRow(trf("Continue watching for %s", session.profile.name), resume, gap = 32.dp) { _, p ->
                    CjContinue(session, p, d.byId[if (series) p.showId else p.id.toIntOrNull() ?: 0], series)
                }
            }
            item {
                if (bb != null) {
                    CjTop10Row(session, if (series) "Top 10 series this week" else "Top 10 films this week", bb.top, series)
                }
            }
            item {
                // The row is left out when it would have fewer than six cards.
                if (bb != null && bb.trend.size >= 6) {
                    CjRow(if (series) "Trending series" else "Trending films", bb.trend) { _, it ->
                        CjCard(session, it, series)
                    }
                }
            }
            item {
                if (bb != null && bb.award.size >= 6) {
                    CjRow(if (series) "Award-winning series" else "Award-winning films", bb.award) { _, it ->
                        CjCard(session, it, series)
                    }
                }
            }
        }
    }
}
