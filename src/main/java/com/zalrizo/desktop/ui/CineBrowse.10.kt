/*
 * Shows a movie or series library as a scrollable screen: it loads one catalog, narrows it to a
 * search or pinned category, and turns the current filter state into an ordered list of titles.
 * Ordering comes from the filter-and-sort use case, then from the taste ranking when that returns
 * scores; a kids pin skips the ranking. The single mutable state is the filter value, which only
 * the filter bar changes. Each change recomputes the derived list and scrolls back to the grid. A
 * lazy column shows a title row, then the sticky filter bar, then the cards chunked into rows.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BrowseData
import kotlinx.coroutines.launch
import kotlin.random.Random

/**
 * Movies / Series library browse: a title row with the title count, a sticky filter bar that pins
 * once the grid reaches the top (the pin adds a backdrop and a bottom hairline), then the grid.
 * [series] selects the Movies/Series catalog; [browseParent] pins a category so its tab becomes a
 * locked browse; [searchQuery] is an entry point into the same screen.
 */
@Composable
fun CineBrowseScreen(session: Session, series: Boolean, browseParent: String = "", searchQuery: String? = null) {
    // Keyed on series alone, so switching between movies and series reloads the catalog and
    // everything remembered from it.
    val d = remember(series) { if (series) BrowseData.series() else BrowseData.movies() }
    // With an empty browseParent there is no pin; with a non-empty one that no pin's parentId
    // matches, pin is also null and the screen browses the whole catalog.
    val pin = remember(d, browseParent) { if (browseParent.isEmpty()) null else d.pins.find { it.parentId == browseParent } }
    val allRows = remember(d) { d.items }
    val searching = remember(searchQuery) { !searchQuery.isNullOrBlank() }
    // Keyed on series and browseParent only, so changing either resets every filter. A search
    // starts with an empty sort label, and a kids pin starts with the rating capped at
    // KIDS_RATING_CAP.
    var f by remember(series, browseParent) { mutableStateOf(Filters(type = if (searching) "" else initialBrowseSortLabel(), rating = if (pin?.kind == PinKind.KIDS) KIDS_RATING_CAP else "")) }
    val q = f.query.trim()
    // The base set before the in-grid text filter (pin/search scope only) — the active-filter Clear
    // restores the category/search base, dropping the advanced filters and the text query.
    val base = remember(allRows, browseParent, pin, searching, searchQuery) {
        // Only a search narrows the base; both the pinned and the plain branches keep every
        // catalog row.
        when {
            searching -> allRows.filter { fuzzyMatch(searchQuery.orEmpty(), it.title, it.year) }
            pin != null -> allRows // no client-side title match for a pinned category
            else -> allRows
        }
    }
    // The derived state is rebuilt whenever any key changes, including each filter or query edit.
    val b by remember(base, q, f, d, pin) {
        derivedStateOf {
            // Query + filters on the base list feed the shared BuildBrowseUseCase.
            val rows = if (pin?.kind == PinKind.KIDS) base + pin.items else base
            val catalog = rows
                .map {
                    CatalogItem(
                        id = it.id.toLong(),
                        title = it.title,
                        genres = if (it.genre.isEmpty()) emptyList() else listOf(it.genre),
                        yearFrom = it.year,
                        yearTo = it.year,
                        networks = it.net?.takeIf { n -> n.isNotEmpty() }?.let { n -> listOf(n) } ?: emptyList(),
                        countries = it.country,
                        contentRatings = it.rating,
                        popularity = popOf(it.rating).toDouble(),
                        dateAdded = dateOf(it.id).toString(),
                        kind = if (series) "show" else "movie",
                        posterUrl = it.id,
                    )
                }
            val kids = pin?.kind == PinKind.KIDS
            val g = f.genre
            val n = f.net
            val c = f.country
            val r = f.rating
            val nf = f.newFilters
            // An empty selection is passed as an empty list, not a list holding an empty string.
            // Anime tags are excluded for kids, and otherwise unless the genre or network is Anime
            // or the new-this-week filter is on. For example, choosing the genre Anime keeps anime
            // titles.
            val filters = CoreSortFilterFilters(
                genres = if (g.isEmpty()) emptyList() else listOf(g),
                networks = if (n.isEmpty()) emptyList() else listOf(n),
                countries = if (c.isEmpty()) emptyList() else listOf(c),
                contentRatings = if (r.isEmpty()) emptyList() else listOf(r),
                newWithinWeek = nf,
                topOnly = false,
                excludeAnimeWhenMainstream = false,
                excludeAnimeTags = kids || (g != "Anime" && n != "Anime" && !nf),
            )
            val staticFilters = DefaultBuildBrowseUseCase.build(
                catalog = catalog,
                query = q,
                filters = filters,
                sort = f.type,
                adaptive = false,
                enrichment = null,
                pinned = null,
            )

            // For a kids pin the build order is final. Ids map back to rows, which includes the
            // pin's own items, so every id finds its row.
            if (kids) return@derivedStateOf BrowseBuilt(staticFilters.catalog.map { cat -> rows.first { it.id.toInt() == cat.id.toInt() } })

            // The ranking gets no observations, so its scores depend only on the catalog and the
            // filters.
            val scored = DefaultRankBrowseByTasteUseCase.rank(
                catalog = catalog,
                observations = emptyList(),
                filters = filters,
                now = System.currentTimeMillis(),
                adaptive = false,
                enrichment = null,
            )
            // If the ranking returns any score, it orders the built list, highest normalized score
            // first. Titles it did not score count as 0.0, and ties keep the build order because
            // the sort is stable.
            val rankedIds = scored.associate { it.id.toInt() to it.normalized }.toMutableMap()
            var sorted = if (rankedIds.isNotEmpty()) {
                staticFilters.catalog.sortedByDescending { rankedIds[it.id.toInt()] ?: 0.0 }
            } else {
                // When no scores come back, the sort label resolved by the build picks one of
                // these keys: title, popularity, year, rating, date added, or id.
                sortBy(
                    staticFilters.catalog,
                    staticFilters.sort,
                    { it.title },
                    { popOf(it.id.toString()) },
                    { yearOf(it.id.toString()) },
                    { ratingScore(it.id.toString()) },
                    { dateOf(it.id).toDouble() }, // IS_NEW → dateAdded
                    { it.id.toDouble() },
                )
            }
            // Outside a kids pin, rows and base are the same list, so each surviving id is found
            // in base.
            BrowseBuilt(sorted.map { item -> base.first { it.id.toInt() == item.id.toInt() } })
        }
    }
    // Reads the built list for the count label, the random pick and the grid.
    val items by remember(base, q, f, d, pin) { derivedStateOf { b.items } }
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // List index of the sticky filter bar; the grid follows it.
    val gridAt = 1
    // The title row is list item 0 and the sticky filter bar is item 1, which is why gridAt is 1.
    // With maxWidth 1000, pad 40, gap 16 and cardW 180, perRow is (1000 − 80 + 16) / 196 = 4.
    BoxWithConstraints(Modifier.fillMaxSize().background(Cj.bg)) {
        // As many standard cards as fit a row, at least 2.
        val perRow = ((maxWidth - Cj.pad * 2 + Cj.gap) / (Cj.cardW + Cj.gap)).toInt().coerceAtLeast(2)
        val title = if (series) "Series" else "Films"
        // Changing series, pin or search mode discards and rebuilds the list's content. The scroll
        // state is remembered outside this key.
        key(series, browseParent, searching) {
            LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 60.dp), state = list) {
                item {
                    Row(
                        Modifier.fillMaxWidth().padding(Cj.pad, 40.dp, Cj.pad, 8.dp),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        Label(title, CjType.page)
                        Spacer(Modifier.width(16.dp))
                        // A count of 1234 reads "1,234 titles".
                        Label(
                            if (items.size == 1) tr("1 title") else trf("%,d titles", items.size),
                            CjType.body.copy(color = Cj.t50),
                            Modifier.padding(bottom = 8.dp),
                        )
                    }
                }
                stickyHeader {
                    // Pinned once the grid has scrolled under the bar (or, when searching, past the first row).
                    val stuck = list.firstVisibleItemIndex >= gridAt + 1 || (searching && list.firstVisibleItemIndex >= 1)
                    Box(
                        Modifier.fillMaxWidth()
                            .background(if (stuck) Cj.bg else Color.Transparent)
                            .padding(top = if (stuck) Cj.navH - 8.dp else 0.dp),
                    ) {
                        FilterBar(
                            session, d, b, f, series, pin?.name,
                            onChange = {
                                f = it
                                scope.launch { if (list.firstVisibleItemIndex > gridAt) list.animateScrollToItem(gridAt) }
                            },
                            onRandom = {
                                items.randomOrNull(Random)?.let {
                                    session.open(if (series) Route.Show(it.id) else Route.Movie(it.id))
                                }
                            },
                        )
                        if (stuck) {
                            // A 1 dp hairline drawn at the bottom edge marks the pinned state.
                            Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(1.dp).background(Cj.hair))
                        }
                    }
                }
                // The grid, one list item per row of cards.
                items(items.chunked(perRow)) { row ->
                    Row(
                        Modifier.fillMaxWidth().padding(start = Cj.pad, top = 10.dp, end = Cj.pad, bottom = 18.dp),
                        horizontalArrangement = Arrangement.spacedBy(Cj.gap),
                    ) {
                        // Keying each card by id keeps its composition attached to the same title
                        // when the rows re-chunk after a width or filter change.
                        for (it in row) key(it.id) { CjCard(session, it, series) }
                    }
                }
            }
        }
    }
}
