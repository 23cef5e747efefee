/*
 * Builds the My List and Search screens as Compose lazy lists, plus the ranked text search over
 * the title index. Both screens turn their scroll position into a "scrolled" flag for
 * CineHomeNavScrollCollector, and both size their poster grids with gridOf. My List collects
 * favourite channels and titles from the Session and passes them to myListScreenContent. The
 * search screen keeps the query, active tab and hits in remembered MutableState values that are
 * shared by the head item, the tab pills and the result list. It recomputes hits on a background
 * dispatcher after a debounce, and the result list reads those hits and the tab to choose its
 * rows.
 */
package com.zalrizo.desktop.ui

import androidx.compose.runtime.setValue

import kotlinx.coroutines.flow.distinctUntilChanged

import com.zalrizo.desktop.data.Xtream

import com.zalrizo.desktop.data.Episode

import androidx.compose.runtime.DisposableEffect

import androidx.compose.runtime.snapshotFlow

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.SearchEntry
import com.zalrizo.desktop.data.cleanName
import com.zalrizo.desktop.data.normForSearch
import com.zalrizo.desktop.play.Player
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Column count (wide screens get at least 4) and the card width that fills the row
private fun gridOf(width: Dp): Pair<Int, Dp> {
    // The usable width is the screen width minus the side padding on both edges.
    val inner = width - Cj.pad * 2
    // The gap is added to the inner width because n cards need only n-1 gaps, and toInt truncates.
    // For example, with width 1000, pad 40, gap 16 and cardW 200: inner is 920, (920+16)/216 ≈
    // 4.33 gives 4 columns, and the 1000dp width already forces at least 4.
    val cols = ((inner + Cj.gap) / (Cj.cardW + Cj.gap)).toInt()
        .coerceIn(if (width >= 1000.dp) 4 else 2, 6)
    // The card width spreads the leftover space evenly. With the numbers above, (1000 − 80 − 16×3)
    // / 4 = 218dp, so the cards grow past cardW to fill the row exactly.
    return cols to ((width - Cj.pad * 2 - Cj.gap * (cols - 1)) / cols)
}

// ================================ MY LIST ================================
@Composable
fun MyListScreen(session: Session, player: Player, onWatchLive: () -> Unit, onTab: (Tab) -> Unit) {
    // If the live library is not loaded yet, lib is null and every favourite id drops out, so no
    // channels show.
    val lib = session.live
    // Favourite ids are looked up in the live library, ids it cannot find are dropped, and
    // channels that fail channelOk are hidden.
    val chans = session.favs.mapNotNull { lib?.byId(it) }.filter { session.channelOk(it) }
    // favourited movies & series
    val movies = session.myMovies.mapNotNull { id -> session.moviesData?.byId?.get(id)?.let { it to false } }
    // Series are paired with true so the cards later open Route.Show rather than Route.Movie.
    val shows = session.myShows.mapNotNull { id -> session.showsData?.byId?.get(id)?.let { it to true } }
    // All movies are listed first, then all series, each group in its saved order.
    val titles = movies + shows
    val list = rememberLazyListState()
    // The nav bar turns solid once the page scrolls.
    LaunchedEffect(list) {
        // The flag is true once the first item has scrolled away or the top item is more than 40
        // pixels up. distinctUntilChanged means the collector only hears actual flips.
        snapshotFlow { list.firstVisibleItemIndex > 0 || list.firstVisibleItemScrollOffset > 40 }
            .distinctUntilChanged().collect(CineHomeNavScrollCollector)
    }
    // DisposableEffect needs an onDispose result, and CineHomeNavScrollDispose supplies it, so its
    // cleanup runs when this screen leaves composition.
    DisposableEffect(Unit) { CineHomeNavScrollDispose() }
    BoxWithConstraints(Modifier.fillMaxSize().background(Cj.bg)) {
        // BoxWithConstraints provides maxWidth, which myListScreenContent passes to gridOf.
        myListScreenContent(titles, list, chans, onTab, session, player, onWatchLive)
    }
}


// Search

@Composable
fun CineSearchItem(
    session: Session,
    box: FocusRequester,
    q: MutableState<String>,
    hits: MutableState<Map<Char, List<SearchEntry>>>,
    tab: MutableState<Char>,
    item: LazyItemScope
) {
    // The head item has a title, the pill-shaped search field, and below it either recent searches
    // or the category tabs.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = Cj.navH + 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Label(
            "What do you want to watch?",
            style = TextStyle(
                color = Color.White,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = Jakarta,
                letterSpacing = (-0.9).sp, lineHeight = 40.sp
            )
        )
        Spacer(Modifier.height(28.dp))

        // This local focus flag drives the field's background and border colours. It is updated
        // from onFocusChanged.
        val focused = remember { mutableStateOf(false) }
        Row(
            Modifier
                .width(588.dp)
                .height(52.dp)
                .shadow(24.dp, RoundedCornerShape(50))
                .background(
                    if (focused.value) Cj.s2 else Color(
                        0xFF111114
                    ), RoundedCornerShape(50)
                )
                .border(
                    1.dp,
                    if (focused.value) Color(0x40FFFFFF) else Cj.line,
                    RoundedCornerShape(50)
                )
                .padding(start = 20.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon("search", 20.dp, Cj.t40)
            Spacer(Modifier.width(14.dp))
            Box(Modifier.weight(1f)) {
                // The placeholder is drawn in the same Box, underneath the text field, and only
                // while the query is empty.
                if (q.value.isEmpty()) {
                    Label(
                        "Films, series or channels",
                        style = Type.md.copy(color = Color(0x4DFFFFFF), fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    )
                }
                // Each edit writes straight into q. That restarts the debounced search effect in
                // CineSearchScreen. Key events go through CineSearchEscapeHandler before the field
                // handles them.
                BasicTextField(
                    value = q.value,
                    onValueChange = { cineSearchOnQueryChanged(q, it) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(box)
                        .onFocusChanged { cineSearchOnFocusChanged(focused, it) }
                        .onPreviewKeyEvent(CineSearchEscapeHandler(q)),
                    textStyle = Type.md.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                    singleLine = true,
                    cursorBrush = SolidColor(Pal.red)
                )

            }
            // The close button appears only when there is text. It clears the query and refocuses
            // the field.
            if (q.value.isNotEmpty()) Pressable(onClick = { cineSearchClear(q, box) }) {
                Icon(
                    "close",
                    20.dp,
                    Cj.t40
                )
            }
        }

        Spacer(Modifier.height(22.dp))
        // A blank query shows up to six recent searches. Tapping one fills the query, which starts
        // a search like typing does.
        if (q.value.isBlank()) {
            if (session.searches.isNotEmpty()) Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Label("Recent", style = CjType.small.copy(color = Cj.t40))
                session.searches.take(6).forEach { s ->
                    Pill(
                        text = s,
                        onClick = { cineSearchPickSuggestion(s, q) })
                }
            }
        } else {
            // The tab pills appear only when some category has hits. The keys 'm', 's' and 'c' are
            // the kind values that the hits map is grouped by.
            if (hits.value.isNotEmpty()) Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The count for each pill is that category's hit count, or 0 when the map has no
                // entry for it.
                listOf('m' to "Films", 's' to "Series", 'c' to "Channels").forEach { (k, label) ->
                    Pill(
                        text = tr(label) + " · " + (hits.value[k]?.size ?: 0),
                        selected = tab.value == k,
                        onClick = { cineSearchPickTab(k, tab) }
                    )
                }
            }
        }
    }

}


// The search screen's grid body and the lazy list of its results, headers and rows.
// Members used here but declared elsewhere in this file's class:
//   private fun gridOf(width: Dp): Pair<Int, Dp>
//   private fun cineSearchHeadItem(session: Session, box: FocusRequester, q: MutableState<String>, hits: MutableState<Map<Char, List<SearchEntry>>>, tab: MutableState<Char>, scope: LazyItemScope)
//   private fun cineSearchAdultItem(session: Session, scope: LazyItemScope)
//   private fun cineSearchNoneItem(q: MutableState<String>, scope: LazyItemScope)
//   private fun cineSearchChanKey(chans: List<SearchEntry>, index: Int): Any
//   private fun cineSearchChannelItem(chans: List<SearchEntry>, session: Session, player: Player, onWatchLive: () -> Unit, q: MutableState<String>, scope: LazyItemScope, i: Int)
//   private fun rowKey(i: Int): Any
//   private fun cineSearchRowItem(rows: List<List<Pair<BItem, Boolean>>>, session: Session, cellW: Dp, q: MutableState<String>, scope: LazyItemScope, i: Int)

// Search body: picks the cards for the query and tab, chunks them into grid rows
// and lays out the scrolling result list with its scroll bar.
@Composable private fun BoxWithConstraintsScope.cineSearchBoxContent(trending: List<Pair<BItem, Boolean>>, listState: androidx.compose.foundation.lazy.LazyListState, session: Session, player: Player, onWatchLive: () -> Unit, q: MutableState<String>, tab: MutableState<Char>, hits: MutableState<Map<Char, List<SearchEntry>>>, box: FocusRequester) {
            // Columns and card width are recomputed from the current maxWidth, so resizing the
            // window reflows the grid.
            val (cols, cellW) = gridOf(maxWidth)
            // empty query → trending grid; otherwise the matching grid for the tab.
            val results = when {
                // A blank query shows trending. The channel tab returns no grid cards. Any other
                // tab maps its hits to BItems from the loaded data, or builds a bare BItem from
                // the entry's id, name and image when the title is not loaded. isShow follows the
                // selected tab.
                q.value.isBlank() -> trending
                tab.value == 'c' -> emptyList()               // Live Channels is a list, not a grid
                else -> hits.value[tab.value].orEmpty().map { e ->
                    val d = if (e.kind == 's') session.showsData else session.moviesData
                    (d?.byId?.get(e.id) ?: BItem(e.id, e.name, e.name, e.image, "", 0, 0f, 0, "")) to (tab.value == 's')
                }
            }
            // The chunked rows are cached per results list and column count. For example, 10
            // results in 4 columns give rows of 4, 4 and 2.
            val rows = remember(results, cols) { results.chunked(cols) }
            // dragScroll is applied with the same listState the list uses, so dragging and the
            // scroll bar move the same list.
            LazyColumn(Modifier.fillMaxSize().dragScroll(listState), state = listState) {
                cineSearchContent(session, rows, box, q, hits, tab, player, onWatchLive, cellW)
            }
            // The scroll bar is drawn over the list at the right edge and follows listState.
            ListBar(listState, Modifier.align(Alignment.CenterEnd))
        }

/**
 * Items are emitted in this order: the head, an optional adult notice, then "Trending" or the
 * no-match message, then channel rows, then poster rows, then a bottom spacer. Only one of the
 * channel rows or poster rows is non-empty at a time, because the channel tab yields no grid rows.
 */
private fun LazyListScope.cineSearchContent(session: Session, rows: List<List<Pair<BItem, Boolean>>>, box: FocusRequester, q: MutableState<String>, hits: MutableState<Map<Char, List<SearchEntry>>>, tab: MutableState<Char>, player: Player, onWatchLive: () -> Unit, cellW: Dp) {
    // Head: scrolls away with the results.
    item("head") { CineSearchItem(session, box, q, hits, tab, this) }

    // An adult-looking query on a non-kids profile while adult content is hidden
    // gets the adult notice.
    if (q.value.isNotBlank() && !session.profile.kids && !session.adultShown &&
        com.zalrizo.desktop.data.isAdult(q.value)) {
        // Clicking the notice calls session.askAdult.
        item("adult") { cineSearchAdultPill(session) }
    }
    if (q.value.isBlank()) {

        // With a blank query the rows hold the trending cards, so this header sits above them.
        item("trend") { Label("Trending", CjType.row, Modifier.padding(start = Cj.pad, top = 24.dp)) }

    } else if (hits.value.isEmpty()) {
        // This shows only for a non-blank query with an empty hits map. A non-empty map whose
        // selected tab has no entries shows no message here.
        item("none") { cineSearchEmpty(q) }
    }
    // Live Channels tab: a single full-width list of channel rows, no grid.
    if (q.value.isNotBlank() && tab.value == 'c') {
        // Channel hits are read straight from the map rather than from rows.
        val chans = hits.value['c'].orEmpty()
        // Keys are "c" plus the channel id. search() removes duplicate channel ids, which keeps
        // these keys unique when hits come from it.
        items(chans.size, key = { cineSearchChanKey(chans, it) }) { i ->
            searchEntryItem(chans, session, player, onWatchLive, q, this, i)
        }
    }
    // Movies/Shows: the poster grid, one list item per row of cards.
    items(rows.size, key = { rowKey(it) }) { i ->
        CineSearchRow(rows, session, cellW, q, i)
    }
    // The end spacer leaves room below the last row.
    item("end") { Spacer(Modifier.height(36.dp)) }
}


// ════════ Channel list (EPG) ════════


/** Normalised, offline search over the title index. */
internal fun search(index: List<SearchEntry>, q: String): Map<Char, List<SearchEntry>> {
    // The query is normalised the same way as each entry's norm, so matching is a plain substring
    // test.
    val n = normForSearch(q)
    // A query that normalises to nothing returns no categories at all.
    if (n.isEmpty()) return emptyMap()
    // Splitting and dropping empty parts turns repeated spaces into separate words, not empty
    // tokens.
    val parts = n.split(' ').filter { it.isNotEmpty() }
    val scored = ArrayList<Pair<SearchEntry, Int>>()
    for (e in index) {
        // Every query word must appear somewhere in the entry, in any order and even inside other
        // words.
        if (parts.all { e.norm.contains(it) }) {
            val words = e.norm.split(' ')
            // Lower tier ranks first: exact, prefix, every word a word prefix, any other match
            val tier = when {
                // Take the query "star war". "star war" is an exact match.
                e.norm == n -> 0
                // "star wars" starts with the query and lands in tier 1.
                e.norm.startsWith(n) -> 1
                // "the star wars" is not a prefix, but "star" and "war" each begin one of its
                // words, so it lands in tier 2. "starwarriors" contains both parts but matches no
                // word start, so it lands in tier 3.
                parts.all { p -> words.any { it.startsWith(p) } } -> 2
                else -> 3
            }
            // The score is tier×2 plus 1 for an entry without an image. Artwork breaks ties inside
            // a tier but can never lift an entry into a better tier: tier 1 without an image
            // scores 3, and tier 2 with an image scores 4.
            scored.add(e to (tier * 2 + if (e.image.isBlank()) 1 else 0))
            // Scanning stops once more than 4000 matches are collected. Entries later in the index
            // are never scored, even exact ones.
            if (scored.size > 4000) break
        }
    }
    // sortedBy is stable, so equal scores keep index order. Then duplicates are removed: channels
    // by id, and other kinds by normalised name, keeping the best-ranked copy. The first 600
    // overall are kept, and the grouping preserves their order within each kind.
    return scored.sortedBy { it.second }.map { it.first }
        .distinctBy { "${it.kind}:${if (it.kind == 'c') it.id else it.norm}" }
        .take(600)
        .groupBy { it.kind }
}


@Composable
fun CineSearchScreen(
    session: Session,
    player: Player,
    onWatchLive: () -> Unit,
) {
    // The query, tab and hits are shared by reference with the head item and the result list,
    // which read and write them directly.
    val q = remember { mutableStateOf("") }
    val tab = remember { mutableStateOf('m') }
    val box = remember { FocusRequester() }
    // The short delay lets the field attach its requester first. requestFocus throws if the
    // requester is not attached, so that failure is swallowed.
    LaunchedEffect(Unit) {
        delay(50); runCatching { box.requestFocus() }
    }

    // Without an index, every search runs over an empty list.
    val index = session.searchIndex ?: emptyList()
    val hits = remember { mutableStateOf<Map<Char, List<SearchEntry>>>(emptyMap()) }
    // 200ms debounce; the search itself runs off the main thread so typing doesn't block the UI.
    LaunchedEffect(q.value, index) {
        // Each keystroke changes q.value, which cancels this effect during its delay and starts it
        // again. So only a query left unchanged for 200ms reaches the search.
        delay(200)
        // hits is replaced as a whole map, and that in turn triggers the tab auto-routing effect
        // below.
        hits.value = withContext(Dispatchers.Default) { cineSearchIndex(index, q) }
    }
    // Auto-route the active tab to the first non-empty category

    LaunchedEffect(hits.value) {
        // The tab changes only when its own category is empty. A tab the user picked stays put
        // while it still has hits.
        if (hits.value[tab.value].isNullOrEmpty())
            // Categories are tried in the order films, series, channels. For example, a query with
            // only series and channel hits switches 'm' to 's'. If all are empty, the tab is left
            // as it is.
            listOf('m', 's', 'c').firstOrNull { hits.value[it].isNullOrEmpty().not() }
                ?.let { tab.value = it }
    }

    // Trending carousel: this month's movies interleaved with series, remembered until the
    // movie or series data changes. Each entry carries its own isShow flag.
    val trending: List<Pair<BItem, Boolean>> = remember(session.moviesData, session.showsData) {
        // Without movie data there are no movies to interleave.
        val movies = session.moviesData?.let { c -> topThisMonth(c) } ?: emptyList()
        // Without series data, only movies remain.
        val shows = session.showsData?.withArt(12) ?: emptyList()
        buildList {
            // Interleave movies and series pairwise, then append the remaining movies.
            movies.zip(shows).forEach { (m, s) ->
                add(m to false)
                // Take 20 movies and 12 series. Twelve pairs give 24 entries, and the 8 extra
                // movies appended after are cut by take(24).
                add(s to true)
            }
            // Only leftover movies are appended. With 5 movies and 12 series, the list ends after
            // 10 entries and 7 series never appear.
            movies.drop(shows.size).forEach { add(it to false) }
        }.take(24)
    }

    val listState = rememberLazyListState()
    // The nav bar turns solid once the page scrolls.
    LaunchedEffect(listState) {
        // This uses the same scrolled rule as My List: first item passed, or more than 40 pixels
        // into it.
        snapshotFlow { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 40 }
            .distinctUntilChanged().collect(CineHomeNavScrollCollector)
    }
    // This registers the disposal handler from CineHomeNavScrollDispose for when the search screen
    // leaves composition.
    DisposableEffect(Unit) { CineHomeNavScrollDispose() }
    BoxWithConstraints(Modifier.fillMaxSize().background(Cj.bg)) {
        cineSearchBoxContent(trending, listState, session, player, onWatchLive, q, tab, hits, box)
    }
}


@Composable
private fun BoxWithConstraintsScope.myListScreenContent(
    titles: List<Pair<BItem, Boolean>>,
    list: LazyListState,
    chans: List<Channel>,
    onTab: (Tab) -> Unit,
    s: Session,
    p: Player,
    openWatchLive: () -> Unit,
) {
    // The same grid sizing as search, so posters have the same width on both screens.
    val (cols, cellW) = gridOf(maxWidth)
    // Rows are cached per titles list and column count. For example, 7 titles in 6 columns give
    // rows of 6 and 1.
    val titleRows = remember(titles, cols) {
        titles.chunked(cols)
    }

    LazyColumn(
        Modifier.fillMaxSize().dragScroll(list),
        state = list,
    ) {
        item(key = "head") {
            Row(
                modifier = Modifier.padding(start = Cj.pad, top = Cj.navH + 24.dp, end = Cj.pad),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon("bookmark", 30.dp)
                Spacer(Modifier.width(14.dp))
                Label("My List", CjType.page.copy(fontSize = 36.sp, lineHeight = 40.sp))
                Spacer(Modifier.width(14.dp))
                // The singular form is used only for exactly one title. Otherwise the count is
                // formatted with %,d, which adds digit grouping.
                Label(if (titles.size == 1) tr("1 title") else trf("%,d titles", titles.size), CjType.body.copy(color = Cj.t50))
            }
        }

        // Nothing saved at all: only the empty state follows the header.
        if (chans.isEmpty() && titles.isEmpty()) {
            // The empty state is the only item after the header.
            item(key = "empty") { MyListEmptyItem(onTab) }
            // Returning here also skips the title rows and the end spacer.
            return@LazyColumn
        }
        if (chans.isNotEmpty()) {
            // The channel block comes before the titles whenever there is at least one favourite
            // channel.
            item(key = "chans") { FavouriteChannelsItem(chans, s, p, openWatchLive) }
        }
        if (titles.isNotEmpty()) {
            // The "TITLES" label is emitted only when titles exist. The rows below are still
            // emitted, but there are none.
            item(key = "titlesHead") {
                Spacer(Modifier.height(14.dp))
                Row(Modifier.padding(start = Cj.pad, end = Cj.pad, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon("film", 16.dp, Cj.t50)
                    Spacer(Modifier.width(6.dp))
                    Label("TITLES", CjType.body.copy(color = Cj.t50))
                }
            }
        }
        // Row keys are "row" plus the index, so a row keeps its key while the column count stays
        // the same.
        items(titleRows.size, key = { "row$it" }) { rowI ->
            myListRowItem(titleRows, s, cellW, this, rowI)
        }
        item(key = "end") { Spacer(Modifier.height(40.dp)) }
    }
    // The scroll bar is drawn over the list at the right edge, in the BoxWithConstraints scope.
    ListBar(list, Modifier.align(Alignment.CenterEnd))
}


@Composable
private fun LazyItemScope.MyListEmptyItem(onTab: (Tab) -> Unit) {
    Box(
        modifier = Modifier.padding(horizontal = Cj.pad, vertical = 32.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The lambda is remembered per onTab so CjEmpty receives the same instance across
        // recompositions.
        val goMovies = remember(onTab) { { onTab(Tab.Movies) } }
        CjEmpty(
            "bookmark",
            "Your list is empty",
            "Add films and series with + on their page or card, and channels with the star in Live TV. They show up here.",
            action = "Browse films",
            onAction = goMovies,
        )
    }
}


/* ===================================================================== *
 *  MY LIST
 *  - Favourite channels row (first five channels).
 * ===================================================================== */

data class Platform(val name: String, val letter: String, val premium: Boolean, val channels: List<Channel>)
data class EpisodeApp(val season: Int, val ep: Episode, val showName: String, val channel: Channel?)
data class SeasonSection(val season: Int, val items: List<EpisodeApp>, val total: Int, val newAired: Int)

/** "Favourite channels" block of My List; clicking a channel starts it live and then calls [onWatchLive]. */
@Composable
private fun LazyItemScope.FavouriteChannelsItem(
    chans: List<Channel>,
    session: Session,
    player: Player,
    onWatchLive: () -> Unit
) {
    Column(Modifier.padding(top = 28.dp)) {
        Label(tr("Favourite channels"), CjType.row, Modifier.padding(horizontal = Cj.pad))
        Row(
            Modifier.padding(start = Cj.pad, top = 16.dp, end = Cj.pad),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Only the first five favourites get cards, but the whole list is passed to
            // watchChannel as the playback context.
            chans.take(5).forEach { c ->
                FavChannel(session, c, {
                    // Playback is started first, and only then does onWatchLive navigate to the
                    // live view.
                    watchChannel(session, player, c, chans)
                    onWatchLive()
                })
            }
        }
    }
}

/** Item key for the My List rows. */
private fun myListRowKey(index: Int): Any = "r$index"


// Accessors for FavChannel's "now airing" state: programme title and elapsed fraction.
private fun favChannelNow(now: MutableState<Pair<String, Float>>): Pair<String, Float> = now.value
private fun setFavChannelNow(now: MutableState<Pair<String, Float>>, p: Pair<String, Float>) { now.value = p }

/* ======================================================================
   MY LIST (favorites)  - one row of poster cards.
   ====================================================================== */
@Composable
private fun myListRowItem(rows: List<List<Pair<BItem, Boolean>>>, session: Session, cellW: Dp, itemScope: LazyItemScope, ri: Int) {
    // Each card is keyed by id and isShow, so a movie and a series with the same id stay separate.
    // Progress comes from progressOf for that title and kind.
    Row(
        Modifier.fillMaxWidth().padding(start = Cj.pad, end = Cj.pad, top = 8.dp, bottom = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(Cj.gap), verticalAlignment = Alignment.Top
    ) { rows[ri].forEach { entry -> key(entry.first.id, entry.second) { CjCard(session, entry.first, entry.second, cellW, progress = progressOf(session, entry.first, entry.second)) } } }
}


// Card for a favourite channel: logo, name and the programme now on air with its progress line.
@Composable
private fun FavChannel(session: Session, channel: Channel, onClick: () -> Unit) {
    // Title and progress (0..1) of the programme now on air, if known. Keyed by channel id so a
    // reused card never shows another channel's programme.
    var now by remember(channel.id) { mutableStateOf<Pair<String, Float>?>(null) }
    // This runs once per channel id.
    LaunchedEffect(channel.id) {
        // Without credentials, now stays null and the card shows "Watch live".
        val cred = session.cred ?: return@LaunchedEffect
        // The current time is in epoch seconds, and the guide's start and stop are compared
        // against it directly.
        val t = System.currentTimeMillis() / 1000
        // Any failure fetching the guide leaves epgs null, which also yields the "Watch live"
        // state.
        val epgs = runCatching { Xtream.shortEpg(cred, channel.id) }.getOrNull()
        // The programme airing right now, with how far it has progressed
        val cur = epgs?.firstOrNull { it.start <= t && it.stop > t }
        // The fraction is elapsed time over programme length. For example, start 1000, stop 4600
        // and now 2800 give 1800/3600 = 0.5. coerceAtLeast(1) prevents division by zero for a
        // zero-length entry.
        now = cur?.let { it.title to ((t - it.start).toFloat() / (it.stop - it.start).coerceAtLeast(1)) }
    }

    Pressable(onClick) { p ->
        Column(
            Modifier
                .width(300.dp)
                .background(
                    if (p.lit) Color(0xFF1A1A1E) else Color(0xFF111216),
                    RoundedCornerShape(14.dp),
                )
                .border(1.dp, if (p.lit) Color(0x66FFFFFF) else Cj.line, RoundedCornerShape(14.dp))
                .padding(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Picture(
                    channel.logo,
                    56.dp,
                    40.dp,
                    Modifier.size(56.dp, 40.dp).clip(RoundedCornerShape(8.dp)),
                    ContentScale.Fit,
                )
                Spacer(Modifier.width(12.dp))
                Label(cleanName(channel.name), style = Type.md.copy(fontSize = 15.sp))
            }
            Spacer(Modifier.height(12.dp))
            // The delegated state is copied to a local value so the null check smart-casts.
            val n = now
            if (n != null) {
                Row(verticalAlignment = Alignment.Top) {
                    Label("NOW ", style = Type.xs.copy(color = Pal.redSoft, fontWeight = FontWeight.ExtraBold))
                    Label(n.first, style = CjType.small.copy(color = Cj.t70))
                }
                Spacer(Modifier.height(10.dp))
                // progress bar
                Box(Modifier.fillMaxWidth().height(3.dp).background(Color(0x1FFFFFFF), RoundedCornerShape(2.dp))) {
                    // The fill is clamped to 2–100%. A programme that just started still shows a
                    // sliver, and a value above 1 cannot overflow the track.
                    Box(Modifier.fillMaxWidth(n.second.coerceIn(0.02f, 1f)).height(3.dp)
                        .background(Pal.red, RoundedCornerShape(2.dp)))
                }
            } else {
                Label("Watch live", style = CjType.small.copy(color = Cj.t60))
            }
        }
    }
}


private fun cineSearchFocused(focused: MutableState<Boolean>) = focused.value

/**
 * run lets the setter be written as an expression body.
 */
private fun cineSearchSetFocused(focused: MutableState<Boolean>, value: Boolean) =
    run { focused.value = value }

/**
 * Mirrors the field's focus into the flag that styles the search pill.
 */
private fun cineSearchOnFocusChanged(focused: MutableState<Boolean>, state: FocusState) {
    cineSearchSetFocused(focused, state.isFocused)
}

/**
 * Writing q restarts the debounced search in CineSearchScreen.
 */
private fun cineSearchOnQueryChanged(q: MutableState<String>, text: String) {
    q.value = text
}

// Clears the query and puts focus back in the search box; a failed focus request is ignored.
private fun cineSearchClear(q: MutableState<String>, box: FocusRequester) {
    q.value = ""
    runCatching { box.requestFocus() }
}

/**
 * Picking a recent search sets the query, which starts a search like typing does.
 */
private fun cineSearchPickSuggestion(s: String, q: MutableState<String>) {
    q.value = s
}

/**
 * Setting the tab here is only overridden later if that category has no hits when a new result
 * arrives.
 */
private fun cineSearchPickTab(k: Char, tab: MutableState<Char>) {
    tab.value = k
}

@Composable
private fun LazyItemScope.cineSearchAdultPill(session: Session) = Box(
    modifier = Modifier
        .padding(horizontal = Cj.pad, vertical = 10.dp),
    contentAlignment = Alignment.TopStart
) {
    // The pill text joins two translated parts around a middle dot.
    val s = tr("For adults") + " · " + tr("Click to show")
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
        // The raw query is inserted into the translated message at %s.
        val s = trf("Your search for \"%s\" did not have any matches.", q.value)
        CjEmpty("search", s, "Try different words, or a film, series or channel name.", Modifier.width(640.dp))
    }
}

// Lazy list key for a channel row.
private fun cineSearchChanKey(chans: List<SearchEntry>, index: Int): Any = "c" + chans[index].id


/** One search result row; clicking it remembers the query and plays the matching live channel. */
@Composable
private fun searchEntryItem(chans: List<SearchEntry>, session: Session, player: Player, onWatchLive: () -> Unit, query: MutableState<String>, scope: LazyItemScope, index: Int) {
    // The entry's id is looked up in the live library when clicked, not at render time.
    val channel = chans[index]
    Pressable(
        remember(session, channel, player, onWatchLive) {
            {
                // The query is saved to the history before the lookup, even if the channel is not
                // found. The lambda reads query.value when clicked, so the latest text is saved
                // even though the remember keys leave out the query.
                session.rememberSearch(query.value)
                // If the live library is missing or has no channel with this id, nothing plays and
                // onWatchLive is not called. When the channel is found, its category is saved as
                // the last group before playback starts.
                session.live?.byId(channel.id)?.let { c ->
                    session.prefs.lastGroup = c.cat
                    // Category lists come from liveData, and a missing category yields an empty
                    // list, which falls back to the channel alone.
                    val list = session.liveData?.byCat?.get(c.cat) ?: emptyList()
                    // Play within the channel's category when it is listed there, else on its own.
                    watchChannel(session, player, c, list.takeIf { l -> l.any { it.id == c.id } } ?: listOf(c))
                    onWatchLive()
                }
            }
        },
        Modifier.fillMaxWidth().padding(horizontal = Cj.pad, vertical = 3.dp),
    ) { p: Press ->
        Row(
            Modifier.fillMaxWidth()
                .background(if (p.lit) Cj.s2 else Cj.s1, RoundedCornerShape(12.dp))
                .border(1.dp, if (p.focused) Color.White else Cj.hair, RoundedCornerShape(12.dp))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The entry's sub text sits in a fixed 80dp column so the logos line up.
            Label(channel.sub, CjType.small.copy(color = Cj.t40), Modifier.width(80.dp))
            Picture(channel.image, 60.dp, 42.dp, Modifier.size(60.dp, 42.dp).clip(RoundedCornerShape(8.dp)), ContentScale.Fit)
            Spacer(Modifier.width(16.dp))
            Label(channel.name, Type.md.copy(fontSize = 15.sp), Modifier.weight(1f))
            Label("Watch \u203a", Type.sm.copy(color = if (p.lit) Color.White else Cj.t50))
        }
    }
}


private fun rowKey(i: Int) = "r$i"

@Composable
private fun LazyItemScope.CineSearchRow(
    rows: List<List<Pair<BItem, Boolean>>>,
    session: Session,
    cellW: Dp,
    searchStr: MutableState<String>,
    i: Int,
) {
    // The padding matches the My List rows, except the top padding is 10dp instead of 8dp.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = Cj.pad, top = 10.dp, end = Cj.pad, bottom = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(Cj.gap),
        verticalAlignment = Alignment.Top,
    ) {
        for ((item, isShow) in rows[i]) {
            // Keying by id and isShow keeps each card's remembered click handler with its title
            // when rows reflow.
            key(item.id, isShow) {
                // Saves a non-blank query to the search history before opening the result
                val onCardClick =
                    remember(session, isShow, item) {
                        {
                            // The query is read when clicked, not when remembered, so the current
                            // text is saved. A blank query, as on the trending grid, is not saved.
                            if (searchStr.value.isNotBlank()) session.rememberSearch(searchStr.value)
                            // isShow decides the route, so the same id opens either the series
                            // page or the movie page.
                            session.open(if (isShow) Route.Show(item.id) else Route.Movie(item.id))
                        }
                    }
                CjCard(
                    session,
                    item,
                    isShow,
                    cellW,
                    onClick = onCardClick,
                )
            }
        }
    }
}
