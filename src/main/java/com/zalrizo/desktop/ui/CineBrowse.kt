/*
 * Builds and draws the browse screen for films or series from one catalogue. The ranked title
 * search, the grid filtering, the cleanup of group names and the assembly of the home rows are
 * plain functions. CineBrowseScreen runs them on Dispatchers.Default inside LaunchedEffects and
 * keeps the results in remembered states. browseLazyColumn then emits a fixed sequence of lazy
 * items: the home rows or the search header, then a sticky filter bar, then the grid rows. The
 * index of the filter bar (gridAt) depends on that sequence, so every "see all" tile, filter
 * change and dropdown pick that scrolls to the grid relies on it.
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.Route

import com.zalrizo.desktop.data.Progress

import androidx.compose.foundation.layout.BoxWithConstraints

import kotlinx.coroutines.delay

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.BrowsePin
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.BrowseData
import com.zalrizo.desktop.data.isAdult
import com.zalrizo.desktop.data.normForSearch
import java.time.Year
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


/**
 * Returns catalogue titles that contain every word of the query, best matches first, with
 * near-duplicates merged and at most 1500 results.
 */
fun searchTitles(d: BrowseData, q: String): List<BItem> {
    val n = normForSearch(q)
    // A query that normalizes to nothing returns no hits rather than matching every title.
    if (n.isEmpty()) return emptyList()
    val words = n.split(' ').filter { it.isNotEmpty() }
    // IDs of groups whose names look foreign-language, so titles in those groups can rank lower.
    val foreign = d.groups
        .filter { gp -> FOREIGN.containsMatchIn(gp.name) || OTHER_LANGUAGE.containsMatchIn(gp.name) }
        .map { it.id }.toHashSet()
    val hits = ArrayList<Pair<BItem, Int>>()
    for (b in d.items) {
        val t = normForSearch(b.title)
        // Every query word must appear somewhere in the title, as a substring that need not start
        // a word.
        if (!words.all { t.contains(it) }) continue
        val tw = t.split(' ')
        // Tier 0 is an exact title, 1 a title that starts with the whole query, 2 one where each
        // word starts some title word, and 3 any other containing match. For the query "dark":
        // "dark" is 0, "darkness" is 1, "the dark knight" is 2 and "undark" is 3.
        val tier = when {
            t == n -> 0
            t.startsWith(n) -> 1
            words.all { w -> tw.any { it.startsWith(w) } } -> 2
            else -> 3
        }
        // The tier is multiplied by 4 so it outweighs the penalties. A missing image adds 2 and a
        // foreign group or name adds 1, so the worst tier-1 rank (7) still beats the best tier-2
        // rank (8).
        val rank = tier * 4 +
            (if (b.image.isBlank()) 2 else 0) +
            (if (b.cat in foreign || FOREIGN.containsMatchIn(b.name)) 1 else 0)
        hits.add(b to rank)
    }
    // Ties in rank go to the higher rating.
    return hits.sortedWith(compareBy({ it.second }, { -it.first.rating }))
        .map { it.first }
        // Titles that differ only in bracketed parts or Arabic words count as one.
        .distinctBy { b ->
            val stripped = normForSearch(
                b.title.replace(BRACKETS, " ").replace(ARABIC_WORDS, " "),
            )
            // If stripping removed the whole title, the full normalized title is used as the key
            // so that unrelated titles are not merged together. "Dune (2021)" and "Dune [HD]" both
            // strip to "Dune  ", so only the better-ranked one is kept.
            stripped.ifEmpty { normForSearch(b.title) }
        }
        .take(1500)
}

/**
 * Produces the grid list for the current filters. It picks the source list by category, narrows it
 * by the search hits and the year, and then sorts it.
 */
internal fun filtered(
    d: BrowseData,
    f: Filters,
    series: Boolean,
    session: Session,
    pin: List<BItem>?,
    /** When searching, the ranked hit list; it is narrowed to the category's items unless no category is chosen. */
    found: List<BItem>? = null,
): List<BItem> {
    // Category keys starting with "*" are virtual lists, "p:" names a provider, an empty key means
    // every title, and anything else is a group id looked up in byCat.
    val all = when {
        f.cat == "*pin" -> pin ?: emptyList()
        f.cat == "*mine" -> (if (series) session.myShows else session.myMovies)
            .mapNotNull { d.byId[it.toInt()] }
        // Several progress entries of one show resolve to the same show item, which is why the
        // results are de-duplicated by id.
        f.cat == "*resume" -> session.progress.filter { it.kind == if (series) "episode" else "movie" }
            .mapNotNull { p -> d.byId[if (series) p.showId else p.id.toIntOrNull() ?: 0] }
            .distinctBy { it.id }
        f.cat == "*adult" -> d.adult
        // An unknown provider name gives an empty list rather than failing.
        f.cat.startsWith("p:") -> providerNamed(f.cat.removePrefix("p:"))?.let { groupFilms(d, it.re) } ?: emptyList()
        f.cat.isNotEmpty() -> d.byCat[f.cat] ?: emptyList()
        else -> d.allNewest
    }
    // If a search ran, only titles whose name matched (in search order) survive.
    var xs = when {
        found == null -> all
        f.cat == "" -> found // all-view searches the global list as-is
        else -> found.filter { it.id in all.map { b -> b.id }.toHashSet() }
    }
    // A year of 0 means any year.
    if (f.year > 0) xs = xs.filter { it.year == f.year }
    // With a search and the default sort, the relevance order from searchTitles is kept instead of
    // being re-sorted.
    if (found != null && f.sort == Sort.Newest) return xs // keep relevance order
    return when (f.sort) {
        // sortedBy is stable, so titles with an image move first but otherwise keep their
        // newest-first order.
        Sort.Newest -> if (f.cat == "") xs.sortedBy { it.image.isBlank() } // items with an image first
        else xs // the provider's own order
        Sort.Rated -> xs.sortedWith(compareBy { -it.rating })
        Sort.Year -> xs.sortedWith(compareBy({ -it.year }, { -it.rating }))
        // Case-insensitive order, with the exact title as a tie-breaker so equal lowercase titles
        // still have a fixed order.
        Sort.AZ -> xs.sortedWith(compareBy({ it.title.lowercase() }, { it.title }))
    }
}


private const val ALL = ""
private const val PIN = "*pin"
private const val MINE = "*mine"
private const val RESUME = "*resume"
private const val ADULT = "*adult"

/**
 * Matches one "( … )" or "[ … ]" group, used to strip tags and years before titles are compared.
 */
private val BRACKETS = Regex("\\([^)]*\\)|\\[[^\\]]*\\]")

/**
 * A run of characters from the Arabic Unicode block.
 */
private val ARABIC_WORDS = Regex("[\u0600-\u06ff]+")

/**
 * Matches group names that start with one of these country or language words, or with an Arabic
 * character. Matching ignores case.
 */
private val OTHER_LANGUAGE = Regex(
    "^\\s*(GERMANY|DEUTSCH|NORDIC|ESPA[\u00d1N]A|LATINO|CASTELLANO|FRANCE|FRAN[C\u00c7]AIS|TURKISH|T[U\u00dc]RK|TURKEY|HEBREW|NETHERLANDS|DUTCH|ITALY|ITALIA|HINDI|INDIA|BELGIUM|SVENSKA?|NORSK|DANSK|SUOMI|SUOMEN|[I\u00cd]SLANDS|PHILIPPINES|PERSIAN|SOMALIA|KURDISH|GREECE|PORTUGAL|BRASIL|BRAZIL|POLSKA|POLAND|ARABIC|ALBANIA|RUSSIA)\\b|^\\s*[\u0600-\u06ff]",
    RegexOption.IGNORE_CASE,
)

/**
 * Turns a raw group name into a display label: the name in title case where it was shouting, then
 * the quality part, then " · CODE" for a peeled language code.
 */
fun niceGroup(raw: String): String {
    val (streamPart, quality) = qualitySplit(raw)
    var main = streamPart.trim()
    // Peel a stacked "EN -", "EN | ", "Gr:" code prefix — keep the name, note the code.
    val lang = Regex("^\\s*([A-Z]{2,3}(?:/[A-Z]{2})?)\\s*[-|:]\\s*(.+)$").find(main)?.let {
        main = it.groupValues[2].trim()
        it.groupValues[1]
    }
    // Dangling separators left after peeling are trimmed, so "Movies |" becomes "Movies".
    main = main.trimEnd('|', '-', ':').trim()
    // A label that is ~all-caps shouts ("HINDI MOVIES OV 2025") — title-case it.
    val letters = main.filter { it.isLetter() }
    // The name is recased when at least 70% of its letters are uppercase. "HINDI MOVIES" (all 11
    // letters uppercase) becomes "Hindi Movies". "HINDI Movies" has only 6 of 11 uppercase, which
    // is under 7.7, so it is left as it is.
    if (letters.isNotEmpty() && letters.count { it.isUpperCase() } >= letters.length * 0.7) {
        main = main.lowercase()
            .split(' ')
            .joinToString(" ") { w -> w.replaceFirstChar { it.uppercaseChar() } }
            // Keep genuine acronyms/tech tags shouty after casing ("4k" → "4K").
            .replace(Regex("\\b(4k|8k|hd|uhd|fhd|tv|uk|us|usa)\\b", RegexOption.IGNORE_CASE)) { it.value.uppercase() }
    }
    val parts = listOfNotNull(main, quality.ifEmpty { null })
    // "EN | HINDI MOVIES" with no quality part gives "Hindi Movies · EN".
    return parts.joinToString(" ") + (lang?.let { " · $it" } ?: "")
}

/**
 * Assembles every precomputed row of the browse home screen from the catalogue. CineBrowseScreen
 * calls it off the main thread through loadBrowse.
 */
internal fun built(d: BrowseData, series: Boolean): BrowseBuilt {
    val adult = d.adultCats()
    val newest = d.withArt(40)
    val known = knownTitles(d, 40)
    // Top 10 (series) = rating-gated 7+ western/latin.
    val top = when {
        // Series rows fall back step by step: rated 7 to 10 Latin titles, then any known titles,
        // then the newest ones, so the row is empty only when all three sources are.
        series -> known.filter { it.rating in 7.0f..10f && isLatin(it) }.take(10)
            .ifEmpty { known.take(10) }.ifEmpty { newest.take(10) }
        else -> topThisMonth(d)
    }
    // At most 7 hero slides, mixing top, known and newest Latin titles, with duplicates removed by
    // normalized title.
    val slidesPool = (top.take(4) + known.filter { isLatin(it) }.take(6) + newest.filter { isLatin(it) }.take(4))
        .distinctBy { normForSearch(it.title) }.take(7)
        .map { Slide(it, series) }
    val providers = PROVIDERS.mapNotNull { p ->
        val items = groupFilms(d, p.re)
        // Providers with fewer than 6 matching films get no tile.
        if (items.size < 6) null else Tile("p:${p.name}", p.name, p.colors, count = items.size, logo = p.logo)
    }
    val provRe = PROVIDERS.map { it.re }
    // Category tiles leave out adult groups, groups already covered by a provider tile, and groups
    // with fewer than 12 titles. The 14 biggest are kept. Merging tiles that show the same name
    // comes after take(14), so fewer than 14 tiles can remain.
    val cats = d.groups
        .filter { g -> g.id !in adult && provRe.none { it.containsMatchIn(g.name) } && g.count >= 12 }
        .sortedWith(compareBy({ -it.count }, { it.name.lowercase() }))
        .take(14)
        .map { g ->
            Tile(g.id, niceGroup(g.name), images = (d.byCat[g.id] ?: emptyList()).filter { it.image.isNotBlank() }.take(4).map { it.image }, count = g.count)
        }
        .distinctBy { normForSearch(it.name) }
    // Titles already shown up-page; the trend/award/rated rows skip them.
    val shown = HashSet<String>().apply { top.forEach { add(normForSearch(it.title)) } }
    // Keeps only titles no earlier row used and records them, so a title never repeats across rows.
    fun List<BItem>.fresh(need: Int): List<BItem> =
        asSequence().filter { val k = normForSearch(it.title); if (k in shown) false else { shown.add(k); true } }.take(need).toList()
    // The sequence is lazy and take stops pulling items, so only the 30 kept titles are added to
    // shown. If this were an eager list filter, every candidate would be marked as shown. The
    // order trend, award, rated decides which row gets a shared title.
    val trend = trending(d, shown).fresh(30)
    val award = awardWinners(d, series).fresh(30)
    val rated = topRated(d, series).fresh(30)
    // The newest titles are added only now, so the three rows above may still repeat them.
    newest.forEach { shown.add(normForSearch(it.title)) }   // the themed rows below also skip the newest row's titles
    val groups = themedRows(d, series, shown)
    val curYear = Year.now().value
    // Year choices for the filter bar, newest first, taken from every title in the catalogue.
    val years = d.allNewest.asSequence()
        .map { it.year }
        .filter { it in 1990..(curYear + 1) }   // drop bogus/garbage years
        .distinct().sortedDescending().toList()
    return BrowseBuilt(slidesPool, providers, cats, top, trend, award, rated, newest, groups, years)
}



/** 0..1 watched fraction, or -1 when the title has no recorded progress. */
fun progressOf(session: Session, item: BItem, series: Boolean): Float {
    // Series progress is found by show id, using the first matching entry. Movie progress is
    // looked up by the key "m" followed by the id.
    val p = if (series) session.progress.firstOrNull { pr -> pr.showId == item.id } else session.progressOf("m${item.id}")
    // A position of 30 with a duration of 120 gives 0.25. A zero or negative duration returns -1
    // instead of dividing by it.
    return if (p == null || p.dur <= 0) -1f else p.pos.toFloat() / p.dur
}

@Composable
private fun FilterBar(
    session: Session,
    d: BrowseData,
    b: BrowseBuilt?,
    f: Filters,
    series: Boolean,
    pinName: String?,
    onChange: (Filters) -> Unit,
    onRandom: () -> Unit,
) {
    // Sticky bar above the grid. Each control reports a full new Filters value through onChange.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Cj.pad, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CjDropPill(tr("Random"), icon = "shuffle", onClick = onRandom)
        CategoryPicker(session, d, b, f, series, pinName, onChange)
        val years = b?.years.orEmpty()
        if (years.isNotEmpty()) {
            // Option 0, "Any year", clears the year filter.
            val opts = listOf<Pair<Int, String>>(0 to tr("Any year")) + years.map { it to it.toString() }
            Choice(
                text = if (f.year > 0) f.year.toString() else tr("Year"),
                set = f.year > 0,
                options = opts,
                chosen = f.year,
                minWidth = 110.dp,
            ) { filterBarChange(onChange, f, it) }
        }
        Choice(
            text = tr(f.sort.label),
            set = f.sort != Sort.Newest,
            options = Sort.entries.map { it to tr(it.label) },
            chosen = f.sort,
            minWidth = 150.dp,
        ) { sortChanged(onChange, f, it) }
        // Clear is offered only when the filters differ from the defaults and a pinned list is not
        // open.
        if (f != Filters() && f.cat != "*pin") {
            Pill(tr("Clear"), "close", onClick = { onChange(Filters()) })
        }
    }
}


// The Choice dropdown: a pill that opens a menu of options. Picking an option
// reports it and closes the menu; dismissing the menu returns focus to the main view.
@Composable
private fun <T> Choice(text: String, set: Boolean, options: List<Pair<T, String>>, chosen: T,
                       minWidth: Dp, onPick: (T) -> Unit) {
    // The open flag is remembered per Choice, so each dropdown opens and closes on its own.
    val open = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        CjDropPill(text, set, minWidth, open = open.value, onClick = { open.value = true })
        EscCloses(open.value) { open.value = false }
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false; MainFocus.restore() },
            modifier = Modifier.background(Cj.menu).width(240.dp).heightIn(max = 380.dp)) {
            choiceMenuContent(options, onPick, open, chosen)
        }
    }
}


/** Category quick-pick as a dropdown menu; the pinned entry, when there is one, comes first. */
@Composable
private fun CategoryPicker(
    session: Session,
    d: BrowseData,
    b: BrowseBuilt?,
    f: Filters,
    series: Boolean,
    pinName: String?,
    onChange: (Filters) -> Unit,
) {
    // The menu's search text starts empty again each time the pill is clicked.
    val open = remember { mutableStateOf(false) }
    val q = remember { mutableStateOf("") }
    // The option list is rebuilt only when the data, the built rows or the pin name change. Its
    // order is: pin, all, my list, continue watching, adult, providers, then every non-adult
    // group.
    val options = remember(d, b, pinName) {
        buildList {
            if (pinName != null) add("*pin" to pinName)
            add("" to tr(if (series) "All series" else "All films"))
            add("*mine" to tr("My List"))
            add("*resume" to tr("Continue watching"))
            if (d.adultOffered) add("*adult" to tr("For adults"))
            b?.providers?.forEach { add(it.key to it.name) }
            d.groups.filter { !isAdult(it.name) }.forEach { add(it.id to niceGroup(it.name)) }
        }
    }
    // The "all" key is empty, and for it the pill shows "Category" instead of the option's label.
    val label = options.firstOrNull { it.first == f.cat }?.second?.takeIf { f.cat != "" } ?: tr("Category")
    Box {
        CjDropPill(label, f.cat != "", 160.dp, open = open.value, onClick = {
            open.value = true; q.value = ""
        })
        EscCloses(open.value) { open.value = false }

        DropdownMenu(
            expanded = open.value,
            onDismissRequest = { open.value = false; MainFocus.restore() },
            modifier = Modifier.background(Cj.menu).width(300.dp).heightIn(max = 460.dp),
        ) {
            categoryPickerMenu(options, q, d, session, onChange, f, open)
        }
    }
}


// Header row for the search results of the browse screen: the query title, the result count
// and, when the query looks adult and such content is hidden, a prompt to show it.
@Composable
private fun CineBrowseHeader(s: Session, d: BrowseData, q: String, isSeries: Boolean,
                             found: State<List<BItem>?>, items: State<List<BItem>>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier.fillMaxWidth()
                .padding(
                    start = Cj.pad,
                    top = Cj.navH + 28.dp,
                    end = Cj.pad,
                    bottom = 8.dp,
                ),
            verticalAlignment = Alignment.Bottom,
        ) {
            Label(
                trf(if (isSeries) "Series matching \u201c%s\u201d" else "Films matching \u201c%s\u201d", q),
                CjType.page,
            )
            Spacer(Modifier.width(16.dp))
            // The count appears only after the debounced search has produced results.
            if (found.value != null) {
                Label(
                    if (items.value.size == 1) tr("1 title") else trf("%,d titles", items.value.size),
                    CjType.body.copy(color = Cj.t50),
                    Modifier.padding(bottom = 8.dp),
                )
            }
        }
        // The adult prompt appears only on a non-kids profile, when adult content is offered but
        // hidden and the query itself looks adult.
        if (!s.profile.kids && !d.adultShown && d.adultOffered && isAdult(q)) {
            Box(Modifier.padding(horizontal = Cj.pad, vertical = 6.dp), Alignment.TopStart) {
                Pill(
                    tr("For adults") + " · " + tr("Click to show"),
                    onClick = { s.askAdult() },
                )
            }
        }
    }
}


@Composable
fun CineBrowseScreen(session: Session, series: Boolean) {
    // Until the catalogue for this section has loaded, a skeleton row is shown and nothing else is
    // composed.
    val d: BrowseData = (if (series) session.showsData else session.moviesData) ?: run { SkelRow(); return }
    // Keyed on the data, so new data starts again from null and shows the skeleton hero until its
    // rows are built.
    val bState = remember(d, series) { mutableStateOf<BrowseBuilt?>(null) }
    // Builds off the main thread. The same keys cancel a build that is still running for the
    // previous data.
    LaunchedEffect(d, series) { bState.value = withContext(Dispatchers.Default) { loadBrowse(d, series) } }
    // Null while building. Rows that need it render empty, but their lazy items are still emitted.
    val bb = bState.value

    val pin = session.browsePin?.takeIf { it.series == series }
    // A pinned list (a provider or row picked on Home) opens as the grid's category.
    val fState = remember(series, pin) { mutableStateOf(if (pin != null) Filters("*pin") else Filters()) }
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // The section search (set from the top bar), searched 180 ms after the last change.
    val q = SectionSearch.of(series)
    val searching = q.isNotBlank()
    val foundState = remember(d, series) { mutableStateOf<List<BItem>?>(null) }
    // The effect restarts on every change of q, which cancels the pending delay. The search
    // therefore runs only once typing has paused for 180 ms.
    LaunchedEffect(d, q) {
        // Clearing the old result first lets the header hide its count and the empty state show a
        // blank placeholder instead of "no match".
        foundState.value = null
        if (q.isBlank()) return@LaunchedEffect
        delay(180)
        foundState.value = withContext(Dispatchers.Default) { searchFound(d, q) }
    }
    val itemsState = remember(d, series) { mutableStateOf<List<BItem>>(emptyList()) }
    // The progress and list keys make the "*resume" and "*mine" grids refresh when the session
    // changes.
    LaunchedEffect(d, fState.value, foundState.value, pin, session.progress, session.myMovies, session.myShows) {
        itemsState.value = withContext(Dispatchers.Default) {
            filteredItems(d, series, session, pin, fState, foundState)
        }
    }

    // The continue-watching row needs a valid show id for series or a numeric id for films. It has
    // one entry per title and at most the 24 most recent.
    val resume = session.progress
        .filter { session.progressOk(it) && ((series && it.kind == "episode" && it.showId > 0) || (!series && it.kind == "movie" && it.id.toIntOrNull() != null)) }
        .distinctBy { if (series) it.showId.toString() else it.id }
        .sortedByDescending { it.at }.take(24)

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // As many cards as fit a row, at least 2, each at least the standard card width.
        val perRow = ((maxWidth - Cj.pad * 2 + Cj.gap) / (Cj.cardW + Cj.gap)).toInt().coerceAtLeast(2)
        val cellW = (maxWidth - Cj.pad * 2 - Cj.gap * (perRow - 1)) / perRow
        val rows = itemsState.value.chunked(perRow)
        // The index of the filter bar in the list: the rows above it are counted as they are
        // emitted by browseLazyColumn.
        val gridAt = if (searching) 1 else 11 + (bb?.groups?.size ?: 0)
        LazyColumn(Modifier.fillMaxSize(), state = list) {
            browseLazyColumn(searching, rows, bb, session, d, q, series, foundState, itemsState,
                list, fState, scope, gridAt, resume, pin, cellW)
        }
    }
}

// Content of the browse screen's lazy column: the home rows when not searching, the search
// results when searching, then the sticky filter bar and the grid rows.
@OptIn(ExperimentalFoundationApi::class)
private fun LazyListScope.browseLazyColumn(
    searching: Boolean, rows: List<List<BItem>>, bb: BrowseBuilt?, session: Session, data: BrowseData,
    q: String, series: Boolean, foundState: State<List<BItem>?>, itemsState: State<List<BItem>>,
    list: LazyListState, fState: MutableState<Filters>, scope: CoroutineScope,
    gridAt: Int, resume: List<Progress>, pin: BrowsePin?, cellW: Dp,
) {
    if (searching) item("found") { CineBrowseHeader(session, data, q, series, foundState, itemsState) }
    // Each home item is emitted even when its content is empty, so the count used for gridAt stays
    // correct.
    if (!searching) item("hero") {
        // The hero only plays while the list is scrolled near the top.
        if (bb != null && bb.slides.isNotEmpty()) {
            // The hero plays only while the first list item is on screen with less than 400 pixels
            // scrolled past.
            CjHero(session, bb.slides, list.firstVisibleItemIndex == 0 && list.firstVisibleItemScrollOffset < 400)
        } else {
            SkelHero()
        }
    }

    if (!searching) {
        item("providers") {
            if (bb != null) CjTiles("Browse by provider", bb.providers) { t -> onFilterChange(scope, fState, list, gridAt, Filters(t.key)) }
        }
        item("tiles") {
            if (bb != null) CjTiles("Browse by category", bb.tiles) { t -> onFilterChange(scope, fState, list, gridAt, Filters(t.key)) }
        }
        item("resume") {
            CjRow(trf("Continue watching for %s", session.profile.name), resume) { _, p ->
                CjContinue(session, p, data.byId[if (series) p.showId else p.id.toIntOrNull() ?: 0], series)
            }
        }
        item("top") {
            if (bb != null) CjTop10Row(session, if (series) "Top 10 series this week" else "Top 10 films this week", bb.top, series)
        }
        item("trend") {
            // The trending and award rows need at least 6 titles to appear.
            if (bb != null && bb.trend.size >= 6) {
                CjRow(if (series) "Trending series" else "Trending films", bb.trend) { _, it -> CjCard(session, it, series) }
            }
        }
        item("award") {
            if (bb != null && bb.award.size >= 6) {
                CjRow(if (series) "Award-winning series" else "Award-winning films", bb.award) { _, it -> CjCard(session, it, series) }
            }
        }
        topRatedRow(bb, series, fState, scope, list, gridAt, session)
        newestRow(bb, series, fState, scope, list, gridAt, session)
        myListRow(series, fState, scope, list, gridAt, session, data)
        // When bb is null no group rows appear.
        bb?.groups?.forEach { (name, its) -> namedRow(name, its, series, session) }
        item("head") {
            Label(if (series) "All series" else "All films", CjType.section,
                Modifier.padding(start = Cj.pad, top = 24.dp, end = Cj.pad))
        }
    }
    stickyHeader("filters") {
        Box(Modifier.fillMaxWidth().background(Cj.bg)) {
            FilterBar(session, data, bb, fState.value, series, pin?.name,
                onChange = { onFilterChange(scope, fState, list, gridAt, it) },
                onRandom = {
                    itemsState.value.randomOrNull()?.let { session.open(if (series) Route.Show(it.id) else Route.Movie(it.id)) }
                })
        }
    }

    if (rows.isEmpty()) item("empty") { SearchEmptyItem(searching, series, q, fState, foundState) }
    // Grid rows are keyed by their position, so a row keeps its key when the filters change.
    items(rows.size, key = { rowKey(it) }) { CineRow(rows, session, series, cellW, it) }
    item("end") { Spacer(Modifier.height(40.dp)) }
}


// Rows of the browse list: top rated, newest, my list, and named rows. A row's
// "see all" action sets a filter and scrolls down to the grid.

private fun LazyListScope.topRatedRow(
    bb: BrowseBuilt?, tv: Boolean, filters: MutableState<Filters>,
    scope: CoroutineScope, list: LazyListState, gridAt: Int, session: Session,
) {
    // Its "see all" action opens every title sorted by rating.
    item {
        // Only shown once there are enough rated titles to fill a row
        if (bb != null && bb.rated.size >= 6) {
            CjRow("Top rated " + (if(tv) "series" else "films"), bb.rated, {
                filters.value = Filters(sort = Sort.Rated); toGrid(scope, list, gridAt)
            }) { _, it -> CjCard(session, it, tv) }
        }
    }
}
private fun LazyListScope.newestRow(
    bb: BrowseBuilt?, tv: Boolean, filters: MutableState<Filters>,
    scope: CoroutineScope, list: LazyListState, gridAt: Int, session: Session,
) {
    item {
        if (bb != null) {
            // Shows the first 30 newest titles. "See all" resets the filters, whose default sort
            // is newest.
            CjRow("New on ZalriZo", bb.newest.take(30), {
                filters.value = Filters(); toGrid(scope, list, gridAt)
            }) { _, it -> CjCard(session, it, tv, badge = Badge.New) }
        }
    }
}
private fun LazyListScope.myListRow(
    tv: Boolean, filters: MutableState<Filters>,
    scope: CoroutineScope, list: LazyListState, gridAt: Int,
    session: Session, data: BrowseData,
) {
    // Always emitted, even with an empty list, to keep the fixed item count used for gridAt.
    item {
        val mine = (if(tv) session.myShows else session.myMovies).mapNotNull { data.byId[it] }
        CjRow("My List", mine, {
            filters.value = Filters("*mine"); toGrid(scope, list, gridAt)
        }) { _, it -> CjCard(session, it, tv) }
    }
}
private fun LazyListScope.namedRow(
    name: String, its: List<BItem>, tv: Boolean, session: Session,
) {
    item {
        CjRow(name, its) { _, it -> CjCard(session, it, tv) }
    }
}


@Composable
private fun SearchEmptyItem(
    searching: Boolean,
    series: Boolean,
    q: String,
    f: MutableState<Filters>,
    found: State<List<BItem>?>
) {
    Box(Modifier.padding(horizontal = Cj.pad, vertical = 24.dp)) {
        // While a search is still pending, a blank 200 dp box holds the space instead of showing
        // an empty message.
        if (searching && found.value == null) {
            Box(Modifier.height(200.dp))
        } else if (searching) {
            CjEmpty(
                "search",
                trf(if (series) "No series match “%s”" else "No films match “%s”", q),
                if (f.value != Filters()) "Try other words, or clear the filters." else "Try other words, or part of the name.",
                action = if (f.value != Filters()) "Clear filters" else null,
                onAction = { f.value = Filters() },
            )
        } else if (f.value.cat == "*mine") {
            CjEmpty("bookmark", "Your list is empty", "Add films and series with + on their page or card. They show up here.")
        } else {
            CjEmpty(
                "search",
                "Nothing found",
                "No titles match these filters. Try another year or category.",
                action = "Clear filters",
                onAction = { f.value = Filters() },
            )
        }
    }
}

// Scrolls the main list down to the result grid.
private fun toGrid(scope: CoroutineScope, list: LazyListState, gridAt: Int) {
    // Animated scroll, used by "see all" actions. Filter changes jump straight to the grid
    // instead.
    scope.launch { list.animateScrollToItem(gridAt) }
}

// Stable key for a row of the result grid.
private fun rowKey(index: Int): Any = "r$index"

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
            // Keyed by title id, so a card keeps its state when the row's items shift.
            androidx.compose.runtime.key(it.id) {
                CjCard(
                    session,
                    it,
                    series,
                    width = cellW,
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
    // The new filters take effect first. The grid then scrolls into view at once, without
    // animation.
    f.value = it
    scope.launch { list.scrollToItem(gridAt) }
}

private fun filterBarChange(onChange: (Filters) -> Unit, f: Filters, year: Int) = onChange(f.copy(year = year))


private fun sortChanged(onChange: (Filters) -> Unit, f: Filters, sort: Sort) { onChange(f.copy(sort = sort)) }

@Composable
private fun <T> ColumnScope.choiceMenuContent(
    options: List<Pair<T, String>>, onPick: (T) -> Unit, open: MutableState<Boolean>, chosen: T,
) {
    options.forEach { (v, label) ->
        DropdownMenuItem(onClick = { open.value = false; onPick(v) }) {
            Label(label, Type.md.copy(color = if (v == chosen) Color.White else Cj.t70, fontWeight = FontWeight.SemiBold), Modifier.weight(1f))
            if (v == chosen) Icon("check", 16.dp)
        }
    }
}

/** The category picker's menu content: the search field + the filtered category list. */
@Composable
private fun ColumnScope.categoryPickerMenu(
    options: List<Pair<String, String>>, q: MutableState<String>, d: BrowseData,
    session: Session, onChange: (Filters) -> Unit, f: Filters, open: MutableState<Boolean>,
) {
    // Search field above the category list.
    Box(Modifier.padding(horizontal = 10.dp, vertical = 6.dp), contentAlignment = Alignment.TopStart) {
        SearchBox(q.value, "Find a category", onChange = { q.value = it })
    }
    val n = normForSearch(q.value)
    // Keeps options whose normalized label contains the normalized text. An empty search shows
    // everything, capped at 300 entries below.
    val filtered = options.filter { n.isEmpty() || normForSearch(it.second).contains(n) }
    filtered.take(300).forEach { (id, name) ->
        DropdownMenuItem(onClick = {
            open.value = false
            if (id == "*adult" && !d.adultShown) session.askAdult { onChange(Filters("*adult")) }
            else onChange(Filters(id, sort = f.sort))
        }) { CategoryPickerItem(name, id, f) }
    }
}


/** Row content of one option in the category picker's dropdown: its label, and a check mark on the selected category. */
@Composable
private fun RowScope.CategoryPickerItem(name: String, id: String, f: Filters) {
    Label(
        name,
        Type.md.copy(color = if (id == f.cat) Color.White else Cj.t70, fontWeight = FontWeight.SemiBold),
        Modifier.weight(1f),
    )
    if (id == f.cat) Icon("check", 16.dp)
}
