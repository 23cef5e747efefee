package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.normForSearch
import com.zalrizo.desktop.data.qualityOf
import kotlin.ranges.coerceIn

// Synthetic group ids.
private const val RESUME = "*resume"
private const val ALL = "*all"
private const val MINE = "*mine"
private const val PIN = "*pin"
private const val ADULT = "*adult"

/** Movies / TV browser: a left category rail and a posters-only grid beside it. */
@Composable
fun BrowseScreen(session: Session, series: Boolean) {
    val data = (if (series) session.showsData else session.moviesData) ?: run {
        Label("Loading…", Type.md.copy(color = Pal.ink3), Modifier.padding(Dim.pad)); return
    }
    val mine = if (series) session.myShows else session.myMovies
    val kind = if (series) "episode" else "movie"
    // A pinned source of this kind gets its own row.
    val pin = session.browsePin?.takeIf { it.series == series }

    // Keyed on pin so a newly pinned source opens its own row at once; without a pin the rail
    // starts on All.
    var group by remember(series, pin) { mutableStateOf(if (pin != null) PIN else ALL) }
    var query by remember(series) { mutableStateOf("") }
    var members by remember(series) { mutableStateOf(listOf<String>()) }   // category ids of the chosen f: folder

    // Continue watching: library items of this kind that have progress, one per id.
    val resume = remember(session.progress, data) {
        session.progress.filter { it.kind == kind }
            .mapNotNull { p -> data.byId[if (series) p.showId else (p.id.toIntOrNull() ?: 0)] }
            .distinctBy { it.id }
    }

    val groups = remember(data, mine, resume, pin) {
        buildList<Triple<String, String, Int>> {
            pin?.let { add(Triple(PIN, it.name, it.items.size)) }
            if (resume.isNotEmpty()) add(Triple(RESUME, "Continue watching", resume.size))
            add(Triple(ALL, if (series) "All series" else "All films", data.allNewest.size))
            add(Triple(MINE, "My List", mine.size))
            if (data.adultOffered) add(Triple(ADULT, "For adults", data.adult.size))
            data.groups.forEach { add(Triple(it.id, it.name, it.count)) }
        }.map { (id, name, n) ->
            val synthetic = id.startsWith("*")
            // Built-in rows (All/My List/Continue/pin) get a small line icon.
            val icon = when (id) { RESUME -> "play"; ALL -> "list"; MINE -> "star"; PIN -> "movies"; else -> "" }
            // Every id starting with "*" is treated as a built-in row, so real category ids must
            // not begin with "*".
            GroupEntry(id, name, n, pinned = synthetic, icon = icon,
                tone = if (id == ADULT) "adult" else "", locked = id == ADULT && !data.adultShown)
        }
    }

    val items = remember(group, data, mine, resume, pin, members) {
        when (group) {
            // False sorts before true, so titles with an image come first; the sort is stable, so
            // newest-first order is kept within each half.
            ALL -> data.allNewest.sortedBy { it.image.isBlank() }   // posters first
            MINE -> mine.mapNotNull { data.byId[it] }
            RESUME -> resume
            PIN -> pin?.items ?: emptyList()
            ADULT -> data.adult
            else -> {
                // A folder (f:) merges several categories, and a title filed under two of them
                // would appear twice, which would also break the grid's unique keys.
                val raw = if (group.startsWith("f:")) members.flatMap { data.byCat[it].orEmpty() }.distinctBy { it.id }
                          else data.byCat[group].orEmpty()
                // Real posters above the logo-card filler, then newest first.
                raw.sortedWith(
                    compareBy<BItem>({ it.image.isBlank() }, { -it.added }),
                )
            }
        }
    }
    val shown = remember(items, query) {
        // With a blank query the list passes through unchanged rather than being filtered against
        // an empty string.
        val qn = normForSearch(query); if (qn.isEmpty()) items
        else items.filter { normForSearch(it.name).contains(qn) }
    }
    // If the adult folder gate is denied, don't sit on an empty adult
    // selection; fall back to the start level.
    LaunchedEffect(data) { if (group == ADULT && !data.adultShown) group = ALL }
    // A new category opens at its top instead of keeping another's scroll.
    val grid = rememberLazyGridState()
    // Also runs on every keystroke, so the list returns to its top as the filter narrows it.
    LaunchedEffect(group, query) { grid.scrollToItem(0) }

    Row(Modifier.fillMaxSize().padding(horizontal = Dim.pad), verticalAlignment = Alignment.Top) {
        fun choose(id: String, ids: List<String>) {
            // Members are set before the group so that a folder's item list is computed from its
            // own category ids.
            members = ids
            group = id
            // Clearing the query keeps the previous search from hiding the new category's titles.
            query = ""
        }
        // Category rail. A locked adult folder asks first instead of opening directly.
        GroupColumn(groups, group, width = 320.dp, onPick = { id, pinnedIds ->
            if (id == ADULT && !data.adultShown) session.askAdult { choose(ADULT, emptyList()) }
            else choose(id, pinnedIds)
        })
        Spacer(Modifier.width(24.dp))
        // Posters-only content column — bounded so the grid scrolls inside it.
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Search and count share a top line.
                Box(Modifier.width(460.dp)) {
                    SearchBox(query, if (series) "Search series" else "Search films") { query = it }
                }
                Spacer(Modifier.width(16.dp))
                Label(trf("%,d titles", shown.size), Type.sm.copy(color = Pal.ink3))
            }
            Spacer(Modifier.height(16.dp))
            // Empty state.
            if (shown.isEmpty()) {
                Label(
                    when {
                        group == MINE -> "Nothing in My List yet: add titles from their page."
                        // While the gate is unanswered the adult list shows this text instead of
                        // "Nothing found."
                        group == ADULT && !data.adultShown -> "Loading…"
                        else -> "Nothing found."
                    },
                    Type.md.copy(color = Pal.ink3), Modifier.padding(top = 10.dp),
                )
            }
            // Adaptive columns fill the width; end padding keeps the last column
            // out of the scrollbar's band.
            // Overlaid scrollbar at the grid's right edge.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                LazyVerticalGrid(
                    GridCells.Adaptive(170.dp),
                    Modifier.fillMaxSize().dragScroll(grid).padding(end = 12.dp),
                    state = grid,
                    contentPadding = PaddingValues(bottom = 30.dp),
                    verticalArrangement = Arrangement.spacedBy(22.dp),
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    // Keying by id keeps each tile's state attached to its title when filtering
                    // shifts positions.
                    items(shown, key = { it.id }) { GridPoster(session, it, series) }
                }
                GridBar(grid, Modifier.align(Alignment.CenterEnd))
            }
        }
    }
}

/** A poster tile for the posters-only grid, with a quality tag and resume bar. */
@Composable
private fun GridPoster(session: Session, item: BItem, series: Boolean) {
    // A series tile shows the first progress entry found for any of its episodes; a film looks up
    // its own "m"-prefixed key.
    val p = if (series) session.progress.firstOrNull { it.showId == item.id }
            else session.progressOf("m${item.id}")
    Box(contentAlignment = Alignment.TopStart) {
        // Hovering the tile prefetches its details.
        PosterCard(item, width = 170.dp, prefetch = { session.prefetch(item.id, series) },
            showTitle = series) { session.open(if (series) Route.Show(item.id) else Route.Movie(item.id)) }
        qualityOf(item.name).takeIf { it.isNotEmpty() }?.let { q ->
            Box(Modifier.padding(8.dp), contentAlignment = Alignment.TopStart) {
                // Only 4K gets the highlighted tag style.
                Tag(q, hi = q == "4K")
            }
        }
        // Resume progress along the tile's baseline.
        if (p != null && p.dur > 0) {
            // Top offset of 249dp places the 4dp bar along the poster's lower edge at the 170dp
            // width.
            Box(Modifier.padding(start = 0.dp, top = 249.dp).width(170.dp).height(4.dp)
                .background(Color(0x40FFFFFF)), contentAlignment = Alignment.TopStart) {
                // Fraction of the bar filled: 600 of 3600 seconds gives 0.167, so about a sixth of
                // 170dp. The 0.02 floor keeps a sliver visible just after starting, and the 1 cap
                // stops an overrun position from spilling past the tile.
                Box(Modifier.fillMaxWidth((p.pos.toFloat() / p.dur).coerceIn(0.02f, 1f))
                    .height(4.dp).background(Pal.red))
            }
        }
    }
}
