package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.SearchEntry
import com.zalrizo.desktop.play.Player
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun CineSearchScreen(
    session: Session,
    player: Player,
    onWatchLive: () -> Unit,
) {
    val q = remember { mutableStateOf("") }
    val tab = remember { mutableStateOf('m') }
    val box = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // The short delay gives the search box time to attach. requestFocus throws if the
        // requester isn't attached yet, and runCatching swallows that, leaving the box unfocused.
        delay(50); runCatching { box.requestFocus() }
    }

    val index = session.searchIndex ?: emptyList()
    val hits = remember { mutableStateOf<Map<Char, List<SearchEntry>>>(emptyMap()) }
    // 200ms debounce; the search itself runs off the main thread so typing doesn't block the UI.
    LaunchedEffect(q.value, index) {
        // Each keystroke changes q.value and restarts this effect, cancelling the pending delay,
        // so a search runs only once the query has been unchanged for 200ms.
        delay(200)
        hits.value = withContext(Dispatchers.Default) { searchHits(index, q.value) }
    }
    // Auto-route the active tab to the first non-empty category

    LaunchedEffect(hits.value) {
        // The tab moves only when it has no hits, so the user's choice is kept. If every category
        // is empty, the tab stays put.
        if (hits.value[tab.value].isNullOrEmpty())
            listOf('m', 's', 'c').firstOrNull { hits.value[it].isNullOrEmpty().not() }
                ?.let { tab.value = it }
    }

    // Trending carousel: this month's movies interleaved with series, remembered until the
    // movie or series data changes. Each entry carries its own isShow flag.
    val trending: List<Pair<BItem, Boolean>> = remember(session.moviesData, session.showsData) {
        val movies = session.moviesData?.let { c -> topThisMonth(c) } ?: emptyList()
        val shows = session.showsData?.let { c -> withArt(c, 12) } ?: emptyList()
        buildList {
            // Interleave movies and series pairwise, then append the remaining movies.
            movies.zip(shows).forEach { (m, s) ->
                add(m to false)
                add(s to true)
            }
            // With 15 movies and 12 shows, the pairs give 24 entries and the 3 extra movies are
            // cut by take(24). Shows beyond the movie count are always dropped.
            movies.drop(shows.size).forEach { add(it to false) }
        }.take(24)
    }

    val listState = rememberLazyListState()
    NavScrollOf(listState)
    BoxWithConstraints(Modifier.fillMaxSize().background(Cj.bg)) {
        SearchFrame(
            trending = trending,
            listState = listState,
            session = session,
            player = player,
            onWatchLive = onWatchLive,
            q = q,
            tab = tab,
            hits = hits,
            respFocus = box,
            parentSize = this,
        )
    }
}
