package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun SearchEmptyItem(
    searching: Boolean,
    series: Boolean,
    q: String,
    f: MutableState<Filters>,
    found: State<List<BItem>?>
) {
    Box(Modifier.padding(horizontal = Cj.pad, vertical = 24.dp)) {
        // While searching and the result list is still null, a blank 200dp box holds the space
        // instead of an empty-state message.
        if (searching && foundItems(found) == null) {
            Box(Modifier.height(200.dp))
        } else if (searching) {
            // The "Clear filters" action is offered only when the filters differ from the default
            // Filters().
            CjEmpty(
                "search",
                trf(if (series) "No series match “%s”" else "No films match “%s”", q),
                if (currentFilters(f) != Filters()) "Try other words, or clear the filters." else "Try other words, or part of the name.",
                last = if (currentFilters(f) != Filters()) "Clear filters" else null,
                onLast = { setFilters(f, Filters()) },
            )
        } else if (currentFilters(f).cat == "*mine") {
            // The "*mine" category is the user's own list, so it gets its own empty message.
            CjEmpty("bookmark", "Your list is empty", "Add films and series with + on their page or card. They show up here.")
        } else {
            CjEmpty(
                "search",
                "Nothing found",
                "No titles match these filters. Try another year or category.",
                last = "Clear filters",
                onLast = { setFilters(f, Filters()) },
            )
        }
    }
}

// Stable key for a row of the result grid.
private fun rowKey(it: Int): Any = "r$it"

@Composable
private fun CineRow(
    rows: List<List<BItem>>,
    session: Session,
    series: Boolean,
    cellW: androidx.compose.ui.unit.Dp,
    i: Int,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = Cj.pad, top = 10.dp, end = Cj.pad, bottom = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(Cj.gap),
        verticalAlignment = Alignment.Top,
    ) {
        for (it in rows[i]) {
            // Keying each card by item id keeps its state with that item when the row's contents
            // shift.
            androidx.compose.runtime.key(it.id) {
                CjCard(
                    session,
                    it,
                    series,
                    cardWidth = cellW,
                    progress = progressOf(session, it, series),
                )
            }
        }
    }
}

private fun onFilterChange(
    scope: CoroutineScope,
    f: MutableState<Filters>,
    list: androidx.compose.foundation.lazy.LazyListState,
    gridAt: Int,
    it: Filters,
) {
    setFilters(f, it)
    // scrollToItem is a suspend call, so it runs in the scope after the new filters are set.
    scope.launch { list.scrollToItem(gridAt) }
}

/**
 * Only the year changes; the other filters are kept.
 */
private fun filterBarChange(onChange: (Filters) -> Unit, f: Filters, it: Int) = onChange(f.copy(year = it))
