/*
 * Draws the movie or TV browse screen as a single lazy column: a heading, a continue-watching
 * rail, featured heroes, a pin banner, a filter bar, item groups and a six-column grid. The heavy
 * steps (buildBrowse, searchTitles and buildItems) run on Dispatchers.Default inside produceState
 * blocks, and the UI reads their latest values. Each block restarts whenever one of its keys
 * changes. One LazyListState is shared by the list, the scroll effects, the scrollbar and the
 * back-to-top button. Clicks act only by writing session.target or clearing session.browsePin.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.cleanTitle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Browse screen for movies or TV shows: browse data, pin and filter state,
// search and item lists, continue-watching rows and the scroll effects.
@Composable
fun CineBrowseScreen(session: Session, series: Boolean) {
    // Until the section's data exists, the screen renders SkelHero() and returns early, so every
    // later step can assume data is non-null.
    val data = (if (series) session.showsData else session.moviesData)
        ?: return SkelHero()

    // ---- heavy work runs off the composer ----
    val pin = session.browsePin.takeIf { it != null && it.series == series }
    // This is keyed on pin, so clearing or changing the pin throws away the user's filters and
    // starts again from Filters("*pin") or the default Filters().
    val fState = remember(pin, series) { mutableStateOf(if (pin != null) Filters("*pin") else Filters()) }
    // Holds null until the first build finishes, and it is rebuilt when data or series changes;
    // the hero, pin banner and groups all wait for it.
    val bState = produceState<BrowseBuilt?>(null, data, series) {
        value = withContext(Dispatchers.Default) { buildBrowse(data, series) }
    }
    // search is debounced and runs off-thread
    val q = SectionSearch.of(series).trim()
    // A new query cancels the running block, including its delay(180). Typing faster than 180 ms
    // therefore never starts a search for the intermediate text, which is how the debounce works.
    val foundState = produceState<List<BItem>?>(null, data, q) {
        // An empty query gives null, which the item builder below treats as "no search".
        if (q.isEmpty()) value = null
        else { delay(180); value = withContext(Dispatchers.Default) { searchTitles(data, q) } }
    }
    val searching = q.isNotEmpty()
    // The grid list is recomputed when the filters, the pin, the user's movie or show lists, or
    // the search results change.
    val itemsState = produceState(emptyList<BItem>(), data, fState.value, pin,
        session.myMovies, session.myShows, foundState.value, searching) {
        // A search that has started but has no results yet clears the grid, so stale items do not
        // appear beside the "Searching" loader.
        if (searching && foundState.value == null) { value = emptyList(); return@produceState }
        value = withContext(Dispatchers.Default) {
            buildItems(data, series, session, pin, fState.value, foundState.value)
        }
    }
    val list = rememberLazyListState()
    NavScrollOf(list)
    val scope = rememberCoroutineScope()
    val built = bState.value

    // scroll back to the top when search starts or ends
    LaunchedEffect(searching) { list.scrollToItem(0) }

    // Continue watching: progress rows of this section's kind that session.progressOk accepts
    val kind = if (series) "episode" else "movie"
    // This is recomputed only when the progress list or the section data changes.
    val cont = remember(session.progress, data) {
        session.progress.filter { it.kind == kind && session.progressOk(it) }
            // Series-level identity: one row per title family, keyed by the
            // family's main id (or the row's own id when it has no family).
            .distinctBy { r ->
                val own = if (series) r.showId else (r.id.toIntOrNull() ?: 0)
                // Example: two episodes from shows 12 and 15 share a row when both are in a family
                // whose main id is 12.
                data.families[own]?.main?.id ?: own
            }
            // Also drop rows that repeat the same cleaned title under different ids.
            .distinctBy { cleanTitle(it.title).lowercase().trim() }
            .take(20)
    }

    // Example: with 4 groups, a pin and a continue-watching row the grid index is 10; while
    // searching it is 0.
    val gridAt = remember(built, searching, pin, cont.isNotEmpty()) {
        // The constant 3 counts the heading, the hero and the filter bar, and the trailing 1 is
        // the grid title. With none of the optional rows and 4 groups, the grid starts at index 8.
        if (searching) 0
        else 3 + (if (cont.isNotEmpty()) 1 else 0) + (if (pin != null) 1 else 0) + (built?.groups?.size ?: 0) + 1
    }

    // when a pin arrives and the build is ready, jump to the first grid row (`gridAt`)
    LaunchedEffect(pin, bState.value != null) { if (pin != null && bState.value != null) list.scrollToItem(gridAt) }

    BoxWithConstraints(Modifier.fillMaxSize().background(Cj.bg)) {
        LazyColumn(state = list, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 100.dp)) {
            item {
                SectionHeading(
                    if (series) "TV Shows" else "Movies", scope,
                    Modifier.padding(start = 40.dp, top = 26.dp))
            }
            // continue watching — opens the title's detail
            if (bState.value != null && cont.isNotEmpty())
                // The fixed key keeps the rail's item identity, and so its horizontal scroll,
                // stable when rows before it appear or disappear.
                item(key = "cont") {
                    SectionRail("Continue Watching",
                        Modifier.padding(start = 40.dp, top = 14.dp)) {
                        items(cont, key = { it.id }) { r ->
                            Box(Modifier.width(230.dp)) {
                                // Builds a card model from a progress row: episodes get a "t_" id
                                // prefix and everything else gets "m_". The logo stands in for the
                                // poster and the backdrop, and the plot, rating and genres are
                                // left empty.
                                CwCard(r,
                                    News(
                                        id       = "${if (r.kind=="episode") "t" else "m"}_${r.id}",
                                        title    = r.title,
                                        year     = r.year,
                                        isSeries = r.kind == "episode",
                                        logo     = r.logo, poster = r.logo, backdrop = r.logo,
                                        plot     = "", rating = 0.0, genres = emptyList(),
                                    ), Titles, {
                                    // Opens the detail view using the row's id and this screen's
                                    // data pool.
                                    session.target = Target.Detail(
                                        id = r.id, pool = data, series = series,
                                        title = cleanTitle(r.title), year = r.year, logo = r.logo)
                                })
                            }
                        }
                    }
                }
            // gate on the build, not the raw input — buildBrowse runs async on
            // Default, so the hero must observe bState.value
            if (bState.value != null && !searching) {
                item {
                    SectionHeroes(
                        items    = bState.value!!.heroes,
                        session  = session,
                        lbl      = if (series) "FEATURED SHOW" else "FEATURED MOVIE",
                        studioLbl= if (series) "N E T W O R K" else "S T U D I O",
                        modifier = Modifier.fillMaxWidth().height(290.dp).padding(horizontal = 40.dp, vertical = 18.dp)
                    )
                }
            }
            if (pin != null && bState.value != null) {
                // Dismissing the banner clears the session pin, which resets the filter state
                // because fState is keyed on pin.
                item { PinBanner(pin, data) { session.browsePin = null } }
            }
            // while search runs, show a loading state instead of an empty grid
            if (searching && foundState.value == null) {
                item { Box(Modifier.fillMaxWidth().padding(vertical = 44.dp), contentAlignment = Alignment.Center) { LoadingState("Searching") } }
            }
            // groups — search hides groups and the filter bar
            if (!searching && bState.value != null) {
                // The value is checked non-null on the line above, so the !! cannot throw here.
                val b = bState.value!!
                item { BrowseFilterBar(fState, data, series, pin != null) }
                items(b.groups) { g ->
                    Row(Modifier.fillMaxWidth().padding(start = 40.dp, end = 40.dp, top = 22.dp), verticalAlignment = Alignment.Bottom) {
                        Text(g.name, color = fg_cecece(), fontWeight = FontWeight.SemiBold, fontSize = 21.sp)
                        Spacer(Modifier.weight(1f))
                        Text("See All", color = accent(), fontSize = 14.sp,
                            modifier = Modifier.pointerHoverIconHand().clickable { scope.launch { list.animateScrollToItem(10 + b.groups.indexOf(g)) } })
                    }
                    LazyRow(contentPadding = PaddingValues(horizontal = 40.dp), modifier = Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        // Cards are keyed by item id so the row keeps its scroll position across
                        // recompositions.
                        items(g.items, key = { it.id }) { PosterCard(Titles, it) { session.target = Target.Detail(it.id, data, series, title = it.title) } }
                    }
                }
            }
            // grid
            if (itemsState.value.isNotEmpty()) {
                item {
                    Text(
                        if (q.isNotEmpty()) "${itemsState.value.size} matches" else "All " + (if (series) "TV Shows" else "Movies"),
                        color = accent(), fontWeight = FontWeight.Bold, fontSize = 17.sp,
                        modifier = Modifier.padding(start = 40.dp, top = 24.dp))
                }
                // The grid is split into rows of six, so 14 items give rows of 6, 6 and 2.
                items(itemsState.value.chunked(6)) { row ->
                    Row(Modifier.fillMaxWidth().padding(horizontal = 40.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        row.forEach { PosterCard(Titles, it, Modifier.weight(1f)) { session.target = Target.Detail(it.id, data, series, title = it.title) } }
                        // The short last row is padded with spacers (four in the 14-item case) so
                        // its cards keep the same width as the full rows.
                        repeat(6 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
        // The scrollbar overlays the right edge and follows the same list state.
        ListScrollbar(list, Modifier.align(Alignment.CenterEnd))
        // floating back-to-top button, shown once the list is long enough
        Fab(visible = if (searching) itemsState.value.size > 8
            else (bState.value?.heroes?.size ?: 0) + (bState.value?.groups?.size ?: 0) > 8, alignment = Alignment.BottomEnd) {
            // Scrolls back to the heading, which is always item 0.
            TopChip { scope.launch { list.animateScrollToItem(0) } }
        }
    }
}
