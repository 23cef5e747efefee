/*
 * Two screens built from session data. SearchScreen keeps the query text, the selected tab and the
 * grouped hits as local remembered state. Each change to the query re-runs a delayed filter over
 * the session's search index, and the hits it produces can move the selected tab. Those hits then
 * fill a list of rows for channels or a grid of cards for films and series. FavouritesScreen looks
 * up stored favourite and My List ids in the session's channel, movie and series data, and shows
 * each kind that has entries as a horizontal row.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.SearchEntry
import com.zalrizo.desktop.data.isAdult
import com.zalrizo.desktop.data.normForSearch
import com.zalrizo.desktop.play.Player

import kotlinx.coroutines.delay

// Search screen: live query over the session's search index, results split into
// channel, movie and series tabs, each list drag-scrollable.
@Composable
fun SearchScreen(session: Session, player: Player, onWatchLive: () -> Unit) {
    // Raw text as typed. The UI checks it for emptiness and blankness, while only the normalized
    // form is matched against entries.
    var q by remember { mutableStateOf("") }
    // Index into kinds, so it always stays between 0 and 2.
    var tab by remember { mutableIntStateOf(0) }
    val box = remember { FocusRequester() }
    // The short delay lets the text field attach its requester first. runCatching keeps an
    // exception from requestFocus from escaping the effect.
    LaunchedEffect(Unit) { delay(50); runCatching { box.requestFocus() } }
    // A missing index is treated as empty, so every query then yields no hits.
    val index = session.searchIndex ?: emptyList<SearchEntry>()
    // Hits keyed by the entry's kind character, which is one of the keys listed in kinds.
    var hits by remember { mutableStateOf<Map<Char, List<SearchEntry>>>(emptyMap()) }
    // 180 ms debounce.
    LaunchedEffect(q, index) {
        // The effect is keyed on q and index, so each keystroke cancels the pending delay. Only a
        // query left unchanged for 180 ms is searched.
        delay(180)
        val n = normForSearch(q)
        // Matching is a substring test on the normalized forms. take(600) caps matches across all
        // kinds before grouping, so with 1000 matches the tab counts add up to 600, split in index
        // order. The sequence stops scanning at the 600th match.
        hits = if (n.length < 1) emptyMap()
               else index.asSequence().filter { it.norm.contains(n) }.take(600)
                    .groupBy { it.kind }
    }
    // The position in this list is the tab index: 0 is channels, 1 movies, 2 series.
    val kinds = listOf('c' to "Channels", 'm' to "Movies", 's' to "Series")
    // Move to the first tab with hits when the current one has none.
    LaunchedEffect(hits) {
        // If no kind has hits, indexOfFirst returns -1 and the tab is left unchanged.
        if (hits[kinds[tab].first].isNullOrEmpty()) {
            kinds.indexOfFirst { !hits[it.first].isNullOrEmpty() }.let { if (it >= 0) tab = it }
        }
    }
    // Empty when the current tab's kind has no key in hits.
    val list = hits[kinds[tab].first] ?: emptyList()

    Column(Modifier.fillMaxSize().padding(start = Dim.pad, end = Dim.pad)) {
        // Search box: rounded pill with a white border and a red cursor.
        Row(
            Modifier.fillMaxWidth()
                .background(Pal.surface, RoundedCornerShape(50))
                .border(2.dp, Pal.white, RoundedCornerShape(50))
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon("search", 22.dp, Pal.ink3)
            Spacer(Modifier.width(14.dp))
            Box(Modifier.weight(1f)) {
                // The placeholder sits under the field in the same Box and is drawn only while q
                // is empty.
                if (q.isEmpty()) Label("Channel, film or series",
                    Type.lg.copy(color = Pal.ink4, fontWeight = FontWeight.SemiBold))
                BasicTextField(q, { q = it },
                    Modifier.fillMaxWidth().focusRequester(box),
                    textStyle = Type.lg.copy(fontWeight = FontWeight.Bold),
                    singleLine = true,
                    cursorBrush = SolidColor(Pal.red))
            }
            // Clearing also refocuses the field so typing can resume at once.
            if (q.isNotEmpty()) Pressable({ q = ""; runCatching { box.requestFocus() } }) {
                Icon("close", 18.dp, Pal.ink2)
            }
        }
        Spacer(Modifier.height(18.dp))
        // isBlank is used here, so a query of only spaces shows the recent list even though the
        // close button, which checks isEmpty, stays visible.
        if (q.isBlank()) {
            if (session.searches.isNotEmpty()) {
                Label("RECENT", Type.xs.copy(color = Pal.ink4, fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 2.sp))
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top) {
                    // Picking a recent search sets q, which starts the same debounced search as
                    // typing.
                    session.searches.forEach { s -> Pill(s, onClick = { q = s }) }
                }
            } else Label("Type a letter: results appear from the first one.",
                Type.md.copy(color = Pal.ink3))
        } else {
            // Adult-looking query while adult content is hidden on a non-kids profile: offer to unlock.
            if (!session.profile.kids && !session.adultShown && isAdult(q)) {
                // Pressing the card leaves unlocking to session.askAdult.
                AdultResult { session.askAdult() }
                Spacer(Modifier.height(14.dp))
            }
            // Kind tabs with their hit counts.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) {
                // Each count comes from hits for that kind, whichever tab is selected.
                kinds.forEachIndexed { i, (k, label) ->
                    Pill("${tr(label)} · ${hits[k]?.size ?: 0}",
                        selected = tab == i) { tab = i }
                }
            }
            Spacer(Modifier.height(16.dp))
            // Because hits lags q by the debounce delay, this also shows briefly before the first
            // results arrive.
            if (list.isEmpty()) Label("Nothing found.",
                Type.md.copy(color = Pal.ink3))
            else if (kinds[tab].first == 'c') {
                // This state lives only while the channel branch is composed, so leaving the
                // channels tab and coming back resets its scroll.
                val st = rememberLazyListState()
                LazyColumn(Modifier.dragScroll(st), state = st,
                    verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Entry ids act as item keys, and Compose rejects duplicate keys within one
                    // list.
                    items(list, key = { it.id }) { e ->
                        SearchEntryRow(e, session, player, onWatchLive, q)
                    }
                }
            } else {
                val gs = rememberLazyGridState()
                // Movies and series share this call site and so share gs, which lets scroll
                // position carry between those two tabs. Adaptive(170.dp) fits as many columns as
                // width allows: about 800 dp with 18 dp spacing gives 4.
                LazyVerticalGrid(columns = GridCells.Adaptive(170.dp), Modifier.dragScroll(gs),
                    state = gs, contentPadding = PaddingValues(bottom = 30.dp),
                    verticalArrangement = Arrangement.spacedBy(22.dp),
                    horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                    // The query is passed down to each card along with the entry.
                    items(list, key = { it.id }) { e ->
                        SearchEntryCard(e, session, q)
                    }
                }
            }
        }
    }
}

// Card offering to reveal hidden adult results.
@Composable
private fun AdultResult(onClick: () -> Unit) {
    // The whole full-width row is the press target.
    Pressable(onClick, Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().clip(card).background(Pal.surface).padding(20.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.clip(chip).background(Pal.surface2)
                .padding(horizontal = 12.dp, vertical = 6.dp)) {
                Label("18+", Type.xs.copy(color = Pal.white, fontWeight = FontWeight.Bold))
            }
            Spacer(Modifier.width(18.dp))
            Column {
                Label("This search looks for adult content, which is hidden by default.",
                    Type.md.copy(fontWeight = FontWeight.Bold))
                Spacer(Modifier.height(4.dp))
                Label("Press to enter the 4-digit PIN and show it.",
                    Type.sm.copy(color = Pal.ink3))
            }
        }
    }
}

// ============================================================================ FAVOURITES

// Favourite channels and My List films and series, one horizontal row each.
@Composable
fun FavouritesScreen(session: Session, player: Player, onWatchLive: () -> Unit) {
    // When the live library is null, every channel lookup yields null and the channel row is
    // empty.
    val lib = session.live
    // Ids that no longer resolve are dropped by mapNotNull, and channelOk removes channels that
    // fail the session's check. The order of favs is kept.
    val chans = session.favs.mapNotNull { lib?.byId(it) }.filter { session.channelOk(it) }
    // Films and series resolve the same way through their byId maps, and missing data or ids are
    // skipped.
    val films = session.myMovies.mapNotNull { session.moviesData?.byId?.get(it) }
    val shows = session.myShows.mapNotNull { session.showsData?.byId?.get(it) }
    Column(dragVerticalScroll(Modifier.fillMaxSize()).padding(bottom = 40.dp)) {
        // The hint appears only when all three kinds are empty.
        if (chans.isEmpty() && films.isEmpty() && shows.isEmpty())
            Label("Nothing here yet: press ☆ on a channel, or + My List on a film or series.",
                Type.lg.copy(color = Pal.ink3, fontWeight = FontWeight.Medium),
                Modifier.padding(start = Dim.pad), 2)
        if (chans.isNotEmpty()) {
            RowTitle(tr("Favourite channels"))
            ScrollRow(chans, 316.dp) { c ->
                ChannelCard(c, null) { watchChannel(session, player, c, chans); onWatchLive() }
            }
        }
        if (films.isNotEmpty()) {
            // The count comes from resolved films, so unresolved ids are not counted.
            RowTitle(trf("My List · films · %d", films.size))
            ScrollRow(films, 176.dp) { m ->
                PosterCard(m, prefetch = { session.prefetch(m.id, false) }, series = false,
                    onClick = { session.open(Route.Movie(m.id)) })
            }
        }
        if (shows.isNotEmpty()) {
            RowTitle(trf("My List · series · %d", shows.size))
            ScrollRow(shows, 176.dp) { s ->
                PosterCard(s, prefetch = { session.prefetch(s.id, true) }, series = true,
                    onClick = { session.open(Route.Show(s.id)) })
            }
        }
    }
}
