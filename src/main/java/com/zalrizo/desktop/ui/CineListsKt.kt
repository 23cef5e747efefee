package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.SearchEntry
import com.zalrizo.desktop.play.Player

// The search screen's grid body and the lazy list of its results, headers and rows.
// Members used here but declared elsewhere in this file's class:
//   private fun gridOf(width: Dp): Pair<Int, Dp>
//   private fun cineSearchHeadItem(session: Session, box: FocusRequester, q: MutableState<String>, hits: MutableState<Map<Char, List<SearchEntry>>>, tab: MutableState<Char>, scope: LazyItemScope)
//   private fun cineSearchAdultItem(session: Session, scope: LazyItemScope)
//   private fun cineSearchNoneItem(q: MutableState<String>, scope: LazyItemScope)
//   private fun cineSearchChannelKey(chans: List<SearchEntry>, it: Int): Any
//   private fun cineSearchChannelItem(chans: List<SearchEntry>, session: Session, player: Player, onWatchLive: () -> Unit, q: MutableState<String>, scope: LazyItemScope, i: Int)
//   private fun cineSearchRowKey(it: Int): Any
//   private fun cineSearchRowItem(rows: List<List<Pair<BItem, Boolean>>>, session: Session, cellW: Dp, q: MutableState<String>, scope: LazyItemScope, i: Int)

// Search body: picks the cards for the query and tab, chunks them into grid rows
// and lays out the scrolling result list with its scroll bar.
@Composable private fun BoxWithConstraintsScope.cineSearchBoxContent(trending: List<Pair<BItem, Boolean>>, listState: androidx.compose.foundation.lazy.LazyListState, session: Session, player: Player, onWatchLive: () -> Unit, q: MutableState<String>, tab: MutableState<Char>, hits: MutableState<Map<Char, List<SearchEntry>>>, box: FocusRequester) {
            // gridOf turns the box width into a column count and cell width; chunked throws unless
            // cols is at least 1.
            val (cols, cellW) = gridOf(maxWidth)
            // empty query → trending grid; otherwise the matching grid for the tab.
            val results = when {
                // A query of only spaces counts as blank and also shows trending.
                q.value.isBlank() -> trending
                // An empty result gives no grid rows, so the row items below emit nothing and only
                // channel rows appear.
                tab.value == 'c' -> emptyList()               // Live Channels is a list, not a grid
                else -> hits.value[tab.value].orEmpty().map { e ->
                    val d = if (e.kind == 's') session.showsData else session.moviesData
                    (d?.byId?.get(e.id) ?: BItem(e.id, e.name, e.name, e.image, "", 0, 0f, 0, "")) to (tab.value == 's')
                }
            }
            // Rows are re-chunked only when the results or column count change; for example, 10
            // cards at 4 columns give rows of 4, 4 and 2.
            val rows = remember(results, cols) { results.chunked(cols) }
            // The drag handler and the ListBar share listState, so dragging, the bar and the list
            // stay in step.
            LazyColumn(Modifier.fillMaxSize().dragScroll(listState), state = listState) {
                cineSearchContent(session, rows, box, q, hits, tab, player, onWatchLive, cellW)
            }
            // Drawn after the list, so the bar sits on top of it at the right edge.
            ListBar(listState, Modifier.align(Alignment.CenterEnd))
        }

/**
 * Items appear in call order. Keys must stay unique across the fixed strings, channel keys and row
 * keys, since the lazy list rejects duplicates.
 */
private fun LazyListScope.cineSearchContent(session: Session, rows: List<List<Pair<BItem, Boolean>>>, box: FocusRequester, q: MutableState<String>, hits: MutableState<Map<Char, List<SearchEntry>>>, tab: MutableState<Char>, player: Player, onWatchLive: () -> Unit, cellW: Dp) {
    // Head: scrolls away with the results.
    item("head") { cineSearchHeadItem(session, box, q, hits, tab, this) }

    // An adult-looking query on a non-kids profile while adult content is hidden
    // gets the adult notice.
    if (q.value.isNotBlank() && !session.profile.kids && !session.adultShown &&
        com.zalrizo.desktop.data.isAdult(q.value)) {
        item("adult") { cineSearchAdultItem(session, this) }
    }
    if (q.value.isBlank()) {

        item("trend") { RowHead("Trending") }

    } else if (hits.value.isEmpty()) {
        // Shown only when the hits map itself is empty, not when a tab's list is empty.
        item("none") { cineSearchNoneItem(q, this) }
    }
    // Live Channels tab: a single full-width list of channel rows, no grid.
    if (q.value.isNotBlank() && tab.value == 'c') {
        // A missing 'c' entry yields no channel rows.
        val chans = hits.value['c'].orEmpty()
        items(chans.size, key = { cineSearchChannelKey(chans, it) }) { i ->
            cineSearchChannelItem(chans, session, player, onWatchLive, q, this, i)
        }
    }
    // Movies/Shows: the poster grid, one list item per row of cards.
    items(rows.size, key = { cineSearchRowKey(it) }) { i ->
        cineSearchRowItem(rows, session, cellW, q, this, i)
    }
    item("end") { Spacer(Modifier.height(36.dp)) }
}
