/*
 * Draws the Home tab from the session's movie and show data. Once both are loaded,
 * loadCineHomeData builds a CineHomeData for every row on Dispatchers.Default. Until then the list
 * shows a skeleton hero and a skeleton row. The list's scroll state drives the nav bar collector,
 * the hero, which is told whether it is the top item, and the back-to-top button. Provider tiles
 * and View all set session.browsePin before calling onTab(Tab.Movies), and that hands the Movies
 * tab its items.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.BrowsePin
import com.zalrizo.desktop.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The Home tab: hero, continue watching, top 10, providers, then the curated film and series rows. */
@Composable
fun CineHomeScreen(session: Session, onTab: (Tab) -> Unit) {
    val m = session.moviesData
    val s = session.showsData
    // Keyed on both data sets, so new movie or show data drops the old home data and brings back
    // the skeleton until the new data is built.
    var data by remember(m, s) { mutableStateOf<CineHomeData?>(null) }
    // When either data set is null, nothing is built and data stays null.
    LaunchedEffect(m, s) { if (m != null && s != null) data = withContext(Dispatchers.Default) { loadCineHomeData(m, s) } }
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // The nav bar turns solid once the page scrolls.
    LaunchedEffect(list) {
        // True once the first item has scrolled out or moved more than 40 px; only the changes
        // reach CineHomeNavScrollCollector.
        snapshotFlow { list.firstVisibleItemIndex > 0 || list.firstVisibleItemScrollOffset > 40 }
            .distinctUntilChanged().collect(CineHomeNavScrollCollector)
    }
    DisposableEffect(Unit) { CineHomeNavScrollDispose() }
    val d = data
    // Continue watching holds valid records, newest first, with one per show for episodes (keyed
    // "s" plus the show id) and one per key otherwise, up to 24. For example, three episodes of
    // show 7 give a single card, the latest.
    val resume = session.progress.filter { session.progressOk(it) }.sortedByDescending { it.at }
        .distinctBy { if (it.kind == "episode") "s${it.showId}" else it.key }.take(24)
    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize(), state = list) {
            item("hero") {
                if (d != null && d.slides.isNotEmpty()) CjHero(session, d.slides, list.firstVisibleItemIndex == 0) else SkelHero()
            }
            if (d == null || m == null || s == null) {
                item("skel") { SkelRow() }
            } else {
                item("resume") {
                    CjRow(trf("Continue watching for %s", session.profile.name), resume) { _, p ->
                        val series = p.kind == "episode"
                        // Movies are looked up by the record's id parsed as an int; an id that
                        // isn't a number becomes 0.
                        CjContinue(session, p, if (series) s.byId[p.showId] else m.byId[p.id.toIntOrNull() ?: 0], series)
                    }
                }
                item("top") { CjTop10Row(session, "Top 10 films this week", d.top, false) }
                item("providers") {
                    // Each tile's id is "p:" plus the provider name, and its count is the
                    // provider's films in providerFilms, 0 when it has none.
                    val tiles = d.providers.map { Tile("p:${it.name}", it.name, it.colors, count = d.providerFilms[it.name].orEmpty().size, logo = it.logo) }
                    CjTiles("Browse by provider", tiles) { t ->
                        // The pin is set before switching tabs, so the Movies tab opens on these items.
                        session.browsePin = BrowsePin(false, t.name, d.providerFilms[t.name].orEmpty())
                        onTab(Tab.Movies)
                    }
                }
                item("trendFilms") { CjRow("Trending films", d.trendFilms) { _, it -> CjCard(session, it, false) } }
                item("trendSeries") { CjRow("Trending series", d.trendSeries) { _, it -> CjCard(session, it, true) } }
                item("new") { CjRow("New on ZalriZo", d.newMixed) { _, it -> CjCard(session, it.item, it.series, badge = Badge.New) } }
                item("awardFilms") { CjRow("Award-winning films", d.awardFilms) { _, it -> CjCard(session, it, false) } }
                item("awardSeries") { CjRow("Award-winning series", d.awardSeries) { _, it -> CjCard(session, it, true) } }
                item("ratedFilms") { CjRow("Top rated films", d.ratedFilms) { _, it -> CjCard(session, it, false) } }
                item("ratedSeries") { CjRow("Top rated series", d.ratedSeries) { _, it -> CjCard(session, it, true) } }
                item("uhd") {
                    CjRow("4K films", d.uhd, onViewAll = {
                        session.browsePin = BrowsePin(false, "4K", d.uhdAll)
                        onTab(Tab.Movies)
                    }) { _, it -> CjCard(session, it, false) }
                }
                // Each theme row's key is "t" plus its index, which keeps it apart from the fixed
                // keys above.
                d.themes.forEachIndexed { i, (name, its) -> item("t$i") { CjRow(name, its) { _, it -> CjCard(session, it, false) } } }
            }
        }
        // The button shows once the first visible index passes 2; the tap handler is not a
        // coroutine, so scrollToTop is launched in the screen's scope.
        BackToTop(list.firstVisibleItemIndex > 2, Modifier.align(Alignment.BottomEnd).padding(32.dp)) {
            scope.launch { scrollToTop(list) }
        }
    }
}
