package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.SearchEntry

private fun cineSearchFocused(focused: MutableState<Boolean>) = focused.value

private fun cineSearchSetFocused(focused: MutableState<Boolean>, value: Boolean) =
    run { focused.value = value }

private fun cineSearchOnFocusChanged(focused: MutableState<Boolean>, it: FocusState) {
    // Storing focus in MutableState makes any composable that reads it recompose when focus
    // changes.
    cineSearchSetFocused(focused, it.isFocused)
}

private fun cineSearchOnQueryChanged(q: MutableState<String>, it: String) {
    cineSearchSetQuery(q, it)
}

// Clears the query and puts focus back in the search box; a failed focus request is ignored.
private fun RowScope.cineSearchClear(q: MutableState<String>, box: FocusRequester) {
    cineSearchSetQuery(q, "")
    runCatching { box.requestFocus() }
}

private fun cineSearchPickSuggestion(s: String, q: MutableState<String>) {
    cineSearchSetQuery(q, s)
}

private fun cineSearchPickTab(k: Char, tab: MutableState<Char>) {
    cineSearchSetTab(tab, k)
}

@Composable
private fun LazyItemScope.cineSearchAdultPill(session: Session) = Box(
    modifier = Modifier
        .padding(horizontal = Cj.pad, vertical = 10.dp),
    contentAlignment = Alignment.TopStart
) {
    // Each half is translated on its own and then joined with " · ", so the separator never goes
    // through translation.
    val s = tr("For adults") + " · " + tr("Click to show")
    // A click only calls session.askAdult(); this pill changes no list state itself.
    Pill(s) { session.askAdult() }
}

@Composable
private fun LazyItemScope.cineSearchEmpty(q: MutableState<String>) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 36.dp),
        contentAlignment = Alignment.Center
    ) {
        // The query is inserted after the format string is translated, so the lookup key stays
        // fixed and the user's words are shown as typed. For example, "cat" gives: Your search for
        // "cat" did not have any matches.
        val s = trf("Your search for \"%s\" did not have any matches.", cineSearchQuery(q))
        CjEmpty("search", s, "Try different words, or a film, series or channel name.", Modifier.width(640.dp))
    }
}

// Lazy list key for a channel row.
private fun cineSearchChanKey(chans: List<SearchEntry>, it: Int): Any = "c" + chans[it].id
