/*
 * Builds the movie and show detail pages on one shared frame. CineDetailPageFrame takes the page's
 * list state, the art URL, a composable head and a block of extra list rows. It draws the art
 * under two gradient fades as the first list item and lays the head over it, then adds the rows
 * and a bottom spacer. It also reports to CineDetailPageFrameScrollCollector whether the list has
 * moved. CineMoviePage and CineShowPage read their titles from the session's loaded lists and
 * fetch the provider's info once per id into a session cache. From both they derive the art, the
 * play or resume action and the rows.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.cleanTitle
import kotlinx.coroutines.flow.distinctUntilChanged

/** The frame of a movie or show page: the art and its fades on top, the page's rows below. */
@Composable
private fun CineDetailPageFrame(list: LazyListState, image: String, head: @Composable () -> Unit, rows: androidx.compose.foundation.lazy.LazyListScope.() -> Unit) {
    // The nav bar turns solid once the page scrolls.
    LaunchedEffect(list) {
        // Emits true once the first item has scrolled out or its offset passes 40 px;
        // distinctUntilChanged passes on only the flips, so the collector gets one value per
        // change rather than one per scroll frame.
        snapshotFlow { list.firstVisibleItemIndex > 0 || list.firstVisibleItemScrollOffset > 40 }
            .distinctUntilChanged().collect(CineDetailPageFrameScrollCollector)
    }
    // The effect's body and its disposal come from CineDetailPageFrameDispose; keyed on Unit, it
    // is set up once when the frame enters the composition and disposed when the frame leaves.
    DisposableEffect(Unit) { CineDetailPageFrameDispose() }
    // The dimmed, blurred wash of the art lies behind the whole page.
    val wash by rememberWash(image)
    // drawBehind paints the wash within the list's own bounds, so the wash stays put while the
    // items scroll over it; until rememberWash has a result, wash is null and only Cj.bg shows.
    LazyColumn(Modifier.fillMaxSize().background(Cj.bg).drawBehind { wash?.let { drawWash(it.wash, 1f) } }, state = list) {
        item("head") {
            // BoxWithConstraints supplies the item's measured width, which is passed to Picture
            // together with the fixed 620 dp height.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                val w = maxWidth
                Box(Modifier.fillMaxWidth().height(620.dp)) {
                    Picture(image, w, 620.dp, Modifier.fillMaxSize(), align = Alignment.TopCenter)
                    // The horizontal fade runs from the page background at the left edge, through
                    // black at 0x99 alpha (about 60%) at the middle, to clear at 85% of the width,
                    // darkening the side where the head's text sits.
                    Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(0f to Cj.bg, 0.5f to Color(0x99000000), 0.85f to Color.Transparent)))
                    // The vertical fade starts at 55% of the height and ends in the page
                    // background, so the art's bottom edge meets the rows below without a seam.
                    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0.55f to Color.Transparent, 1f to Cj.bg)))
                }
                // The head sits in the same BoxWithConstraints as the art, so it is laid over it;
                // it is pushed down by the nav bar height plus 120 dp and held to 760 dp wide.
                Column(Modifier.padding(start = Cj.pad, top = Cj.navH + 120.dp, end = Cj.pad).width(760.dp)) { head() }
            }
        }
        // The caller's rows go between the head and the 48 dp end spacer; their keys must differ
        // from "head" and "end".
        rows()
        item("end") { Spacer(Modifier.height(48.dp)) }
    }
}

/** The movie page: art, meta, plot, play or resume, My List, the copies of the title, more like this. */
@Composable
fun CineMoviePage(session: Session, id: Int) {
    // moviesData may still be null; then fam and item are null, and the page lives on the fetched
    // info alone.
    val d = session.moviesData
    val fam = d?.families?.get(id)
    // The copy picked in the versions pickers; the page's own title until one is picked.
    var pickedId by remember(id) { mutableIntStateOf(id) }
    var sub by remember(id) { mutableStateOf(session.settings.subLang) }
    // Falls back to the page's own id when the picked copy is not in byId.
    val item: BItem? = d?.byId?.get(pickedId) ?: d?.byId?.get(id)
    // Keyed on pickedId, so picking another copy starts from that copy's cached info, or from
    // null, which the effect below then fetches.
    var info by remember(pickedId) { mutableStateOf(session.movieInfos[pickedId]) }
    LaunchedEffect(pickedId) {
        // A cached info skips the fetch, and with no credentials the page stays on the list data.
        // A failed fetch leaves info null and caches nothing, so a later visit tries again.
        if (info != null) return@LaunchedEffect
        val c = session.cred ?: return@LaunchedEffect
        info = runCatching { fetchMovieInfo(c, pickedId) }.getOrNull()?.also { session.movieInfos[pickedId] = it }
    }
    val i = info
    // The title is the list item's, else the info's name run through cleanTitle, else empty; for
    // the art an empty backdrop or poster counts as missing, so backdrop, then poster, then the
    // item's image.
    val title = item?.title ?: i?.name?.let(::cleanTitle).orEmpty()
    val image = i?.backdrop?.ifEmpty { null } ?: i?.poster?.ifEmpty { null } ?: item?.image.orEmpty()
    // The file extension comes from the info, then from the session's movie entry for the picked
    // copy, and is mp4 when both are missing or empty.
    val ext = i?.ext?.ifEmpty { null } ?: session.movies?.byId(pickedId)?.ext?.ifEmpty { null } ?: "mp4"
    // Progress is looked up under "m" plus the picked copy's id, so each copy keeps its own resume
    // point; a record that progressOk rejects counts as none.
    val p = session.progressOf("m$pickedId")?.takeIf { session.progressOk(it) }
    // play opens the picked copy at from ms with the subtitle language chosen on this page; the
    // route's image prefers the item's tile image to the page art.
    val play = { from: Long ->
        session.open(Route.Play("m$pickedId", "movie", "$pickedId", title, item?.image ?: image, ext, resumeMs = from, subLang = sub))
    }
    CineDetailPageFrame(rememberLazyListState(), image, head = {
        Label(title, CjType.page, lines = 2)
        Spacer(Modifier.height(12.dp))
        if (item != null) MetaLine(item, false)
        if (i != null && i.genre.isNotBlank()) Label(i.genre, CjType.small.copy(color = Cj.t60), Modifier.padding(top = 8.dp))
        if (i != null && i.plot.isNotBlank()) Label(i.plot, CjType.body, Modifier.padding(top = 14.dp), lines = 4)
        Spacer(Modifier.height(22.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Resume starts from the saved position; Play starts from 0.
            CjPlay(if (p != null) "Resume" else "Play") { play(p?.pos ?: 0L) }
            // My List uses the page's id, not the picked copy's, so switching copies doesn't
            // change what is saved there.
            CjSplit(id in session.myMovies, onMine = { session.toggleMyMovie(id) }, onInfo = { HoverCard.hide() })
        }
        val version = fam?.of(pickedId)
        if (fam != null && version != null) VersionPickers(fam, version, sub, onCopy = { pickedId = it.item.id }, onSub = { sub = it })
    }) {
        // moreForMovie gets the title, the movie data, the item's category (else the info's, else
        // empty) and the page's id.
        item("more") { CjRow("More like this", moreForMovie(title, d, item?.cat ?: i?.cat.orEmpty(), id)) { _, it -> CjCard(session, it, false) } }
    }
}

/** The show page: art, meta, plot, play or resume, My List, seasons and their episodes, more like this. */
@Composable
fun CineShowPage(session: Session, id: Int) {
    val d = session.showsData
    val item: BItem? = d?.byId?.get(id)
    // The same once-per-id fetch as the movie page, cached in session.showInfos; a failed fetch
    // caches nothing.
    var info by remember(id) { mutableStateOf(session.showInfos[id]) }
    LaunchedEffect(id) {
        if (info != null) return@LaunchedEffect
        val c = session.cred ?: return@LaunchedEffect
        info = runCatching { fetchShowInfo(c, id) }.getOrNull()?.also { session.showInfos[id] = it }
    }
    val i = info
    val name = item?.title ?: i?.name?.let(::cleanTitle).orEmpty()
    // cover is the info's cover or the item's image. The page art prefers the backdrop over the
    // cover, while the episode route still gets the cover.
    val cover = i?.cover?.ifEmpty { null } ?: item?.image.orEmpty()
    val image = i?.backdrop?.ifEmpty { null } ?: cover
    // Resume uses the first record in session.progress that belongs to this show and passes
    // progressOk.
    val last = session.progress.firstOrNull { it.showId == id && session.progressOk(it) }
    val seasons = i?.seasons.orEmpty()
    // Opens on the season of the last episode watched, else the first.
    var season by remember(id, i) { mutableIntStateOf(episodesStart(i, last?.id.orEmpty()).first) }
    // A season index outside the list yields no episodes rather than an error.
    val eps = seasons.getOrNull(season)?.second.orEmpty()
    // playEp takes an index into seasons and passes that season's first value and the episode on
    // to episodeRoute.
    val playEp = { s: Int, e: com.zalrizo.desktop.data.Episode -> session.open(episodeRoute(session, id, name, seasons[s].first, e, cover)) }
    CineDetailPageFrame(rememberLazyListState(), image, head = {
        Label(name, CjType.page, lines = 2)
        Spacer(Modifier.height(12.dp))
        if (item != null) MetaLine(item, true)
        if (i != null && i.plot.isNotBlank()) Label(i.plot, CjType.body, Modifier.padding(top = 14.dp), lines = 4)
        Spacer(Modifier.height(22.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // With no watched episode, Play opens the first episode of the first season; while no
            // seasons are loaded it does nothing.
            CjPlay(if (last != null) "Resume" else "Play") {
                if (last != null) resume(session, last)
                else seasons.firstOrNull()?.second?.firstOrNull()?.let { playEp(0, it) }
            }
            CjSplit(id in session.myShows, onMine = { session.toggleMyShow(id) }, onInfo = { HoverCard.hide() })
        }
    }) {
        // The season pills show only when there is more than one season; a tap sets the index, and
        // eps is read again from it.
        if (seasons.size > 1) item("seasons") {
            Row(Modifier.padding(start = Cj.pad, top = 24.dp, end = Cj.pad), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                seasons.forEachIndexed { n, se -> Pill(trf("Season %s", se.first), selected = n == season) { season = n } }
            }
        }
        item("episodes") {
            // The item body is built once per episode list, season and last watched id, and the
            // same body is reused by every LazyRow item. It receives the fixed 320f and 180f,
            // whether any episode has a plot, the page art and an empty map.
            val body = remember(eps, season, last?.id) {
                CineDetailEpisodesRowItem(eps, session, { e -> playEp(season, e) }, 320f, 180f, last?.id,
                    eps.any { it.plot.isNotBlank() }, image, emptyMap<String, String>())
            }
            Column(Modifier.padding(top = 24.dp)) {
                // The header names the chosen season when there are several, and reads Episodes
                // otherwise.
                Label(if (seasons.size > 1) trf("Season %s", seasons.getOrNull(season)?.first.orEmpty()) else "Episodes", CjType.row, Modifier.padding(horizontal = Cj.pad))
                LazyRow(contentPadding = PaddingValues(start = Cj.pad, top = 16.dp, end = Cj.pad, bottom = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(Cj.gap)) {
                    // Items are keyed by episode id, so after a season switch no item keeps state
                    // from another season's episode at the same position.
                    items(eps.size, key = { eps[it].id }) { body(this, it) }
                }
            }
        }
        item("more") { CjRow("More like this", moreForShow(item, d, id)) { _, it -> CjCard(session, it, true) } }
    }
}
