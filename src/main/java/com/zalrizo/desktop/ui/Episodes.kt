package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Episode
import com.zalrizo.desktop.data.Progress
import com.zalrizo.desktop.data.ShowInfo
import com.zalrizo.desktop.data.storyOf

/** An episode's display name: its title, else its number. */
internal fun epName(e: Episode): String = e.title.ifBlank { trf("Episode %d", e.num) }

// Season index and episode index of the episode with this id, or (0, -1) when no season holds it.
fun episodesStart(show: ShowInfo?, id: String): Pair<Int, Int> {
    val seasons = show?.seasons ?: emptyList()
    val s = seasons.indexOfFirst { se -> se.second.any { it.id == id } }
    // Only the first season holding the id counts; its episode index is never -1 here because that
    // season is known to contain it.
    if (s >= 0) return s to seasons[s].second.indexOfFirst { it.id == id }
    return 0 to -1
}

// Keys for the panel: Up/Down move one episode, PgUp/PgDn five, the start/end keys
// switch season, Enter plays the chosen episode.
internal fun episodesKey(
    e: KeyEvent,
    st: EpisodesState,
    show: ShowInfo?,
    playingId: String,
    play: (Int, Episode) -> Unit,
): Boolean {
    // Episodes come from the season in st.season; an out-of-range season gives an empty list, so
    // row moves and Enter do nothing.
    val seasons = show?.seasons ?: emptyList()
    val eps = seasons.getOrNull(st.season)?.second ?: emptyList()
    // A row move clamps to the list, so Down on the last episode stays there, and it bumps
    // st.moved even when the row is unchanged, which still scrolls the list to the chosen card.
    fun row(to: Int) { if (eps.isNotEmpty()) { st.row = to.coerceIn(0, eps.lastIndex); st.moved++ } }
    fun season(to: Int) {
        // Stepping past the first or last season, or onto the current one, is ignored and leaves
        // row and viewport untouched.
        if (to !in seasons.indices || to == st.season) return
        st.season = to
        // A season has its own episode list — restart selection and viewport there.
        st.row = seasons[to].second.indexOfFirst { it.id == playingId }.coerceAtLeast(0)
        st.moved++
    }
    return when (e.key) {
        // A negative row means nothing is chosen yet; the first Up or Down picks the first episode
        // instead of stepping from -1.
        Key.DirectionDown -> { row(if (st.row < 0) 0 else st.row + 1); true }
        Key.DirectionUp -> { row(if (st.row < 0) 0 else st.row - 1); true }
        // Paging from no selection counts from row 0, so PgDn lands on the sixth episode (0 + 5),
        // clamped to the end.
        Key.PageDown -> { row(st.row.coerceAtLeast(0) + 5); true }
        Key.PageUp -> { row(st.row.coerceAtLeast(0) - 5); true }
        endKey -> { season(st.season + 1); true }
        startKey -> { season(st.season - 1); true }
        // Enter with no valid row plays nothing but still reports the key as handled, so it never
        // falls through to other handlers.
        Key.Enter, Key.NumPadEnter -> { eps.getOrNull(st.row)?.let { play(st.season, it) }; true }
        else -> false
    }
}

// The side panel is sized as a fraction of the available width, then clamped.
fun episodesPanelWidth(containerW: Dp): Dp =
    (containerW * 0.35f).coerceIn(520.dp, 680.dp)

// The in-player episode panel: a season strip (when there is more than one season)
// above the episode list. Keys (see episodesKey) drive the list; each move bumps
// st.moved, which scrolls the list. Both lists use dragScroll, and the episode list
// has a ListBar scrollbar.
@Composable
internal fun BoxScope.EpisodesPanel(
    session: Session,
    show: ShowInfo?,
    r: Route.Play,
    showName: String,
    st: EpisodesState,
    onPlay: (season: Int, e: Episode) -> Unit,
    onClose: () -> Unit,
) {
    val seasons = show?.seasons ?: emptyList()
    val eps = seasons.getOrNull(st.season)?.second ?: emptyList()
    // An empty backdrop falls back to the cover, and a missing show gives an empty still, so cards
    // with no art of their own get the show image or none.
    val still = show?.backdrop?.takeIf { it.isNotEmpty() } ?: show?.cover ?: ""

    // Scrim (click outside to close) + the panel itself, anchored right.
    Box(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { onClose() } })
    BoxWithConstraints(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .align(Alignment.CenterEnd)
                .width(episodesPanelWidth(maxWidth))
                .fillMaxHeight()
                .background(Color(0xFA0D1019))
                .border(1.dp, Color(0x14FFFFFF))
                // swallow taps so interacting with the panel doesn't dismiss it
                .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } }
                .padding(start = 22.dp, top = 22.dp, end = 12.dp),
        ) {
            // Header: show name + close button.
            // End padding matches the lists' inset so it aligns with the cards.
            Row(Modifier.padding(end = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Label("EPISODES", style = Type.xs.copy(color = Pal.red, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.5.sp))
                    Spacer(Modifier.height(2.dp))
                    Label(showName, style = Type.xl.copy(fontSize = 24.sp))
                }
                Spacer(Modifier.width(12.dp))
                RoundIcon("close", tip = "Close", size = 36.dp, onClick = { onClose() })
            }
            Spacer(Modifier.height(14.dp))

            if (seasons.size > 1) {
                // The initial index is set only when this state is first remembered; later season
                // changes reach the strip through the effect below.
                val ss = rememberLazyListState((st.season - 1).coerceAtLeast(0))
                // Keep the opened season's chip in view, with one chip before it.
                LaunchedEffect(st.season) { scrollToSeason(ss, st) }
                LazyRow(
                    Modifier.fillMaxWidth().dragScroll(ss, false).padding(end = 10.dp),
                    state = ss, horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Chips are keyed by position, so each season keeps its chip slot across
                    // recompositions.
                    itemsIndexed(seasons, key = { i, _ -> i }) { i, se ->
                        Pressable(onClick = {
                            if (i != st.season) {
                                st.season = i
                                // Picking a season chip selects the playing episode when that
                                // season holds it, else the first episode; it does not bump
                                // st.moved, so the episode viewport follows through the season
                                // effect.
                                st.row = se.second.indexOfFirst { it.id == r.id }.coerceAtLeast(0)
                            }
                        }, modifier = Modifier.padding(bottom = 0.dp)) { p ->
                            val act = i == st.season
                            val chipShape = RoundedCornerShape(10.dp)
                            Box(
                                Modifier.widthIn(min = 56.dp).height(44.dp).clip(chipShape)
                                    .background(if (act) Pal.red else Color.White.copy(alpha = if (p.lit) 0.11f else 0.06f))
                                    .border(1.dp, if (act) Color.Transparent else Color.White.copy(alpha = if (p.lit) 0.16f else 0.08f), chipShape)
                                    .padding(horizontal = 14.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Label(se.first, style = Type.sm.copy(color = if (act) Color.White else Pal.ink2, fontSize = 13.5.sp, fontWeight = FontWeight.ExtraBold))
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }

            // Open on the episode that's currently playing, with one row above it.
            val openTop = (eps.indexOfFirst { it.id == r.id } - 1).coerceAtLeast(0)
            val ls = rememberLazyListState(openTop)
            // A new season has its own episode list — keep the selection on a real
            // episode there and move the viewport to it.
            LaunchedEffect(st.season) {
                // Runs on every season change and on first show; a row kept from another season
                // that is out of range here is reset to the playing episode or 0. A row that is in
                // range is kept even though it points at a different episode.
                if (st.row !in eps.indices) st.row = eps.indexOfFirst { it.id == r.id }.coerceAtLeast(0)
                // Jumps without animation on a season switch, unlike key moves below, so the new
                // list appears already in place.
                ls.scrollToItem((st.row - 1).coerceAtLeast(0))
            }
            // Bring each key move's card into view, with one card above it.
            LaunchedEffect(st.moved) { keepRowVisible(st, ls) }

            // Episode list with its scrollbar; the end padding keeps the cards clear of the bar.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // The empty message sits under an empty LazyColumn in the same Box, so the list
                // still takes the space and the scrollbar stays bound to its state.
                if (eps.isEmpty()) {
                    Label("No episodes in this season.", style = Type.md.copy(color = Pal.ink3), modifier = Modifier.padding(14.dp))
                }
                LazyColumn(Modifier.fillMaxSize().dragScroll(ls).padding(end = 10.dp), state = ls) {
                    // Cards are keyed by episode id, so a card keeps its state when the list is
                    // reordered or another season's list replaces it.
                    itemsIndexed(eps, key = { _, e -> e.id }) { i, e ->
                        val pr = session.progressOf("e" + e.id)
                        EpisodeLine(
                            e, still, pr,
                            watched = e.id in session.watchedEps,
                            playing = e.id == r.id,
                            chosen = i == st.row,
                            onClick = {
                                st.row = i
                                onPlay(st.season, e)
                            },
                        )
                    }
                    // Room below the last card.
                    item { Spacer(Modifier.height(8.dp)) }
                }
                ListBar(ls, Modifier.align(Alignment.CenterEnd))
            }
        }
    }
}

// One episode card: a thumbnail with the episode number chip, a play badge, the
// watched check and a progress bar, then a column with the NOW PLAYING label (for
// the open episode), the title, the duration / time left line and up to two lines
// of story.
@Composable
private fun EpisodeLine(
    e: Episode, still: String, pr: Progress?, watched: Boolean,
    playing: Boolean, chosen: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    // The card is laid out with the Pressable enabled; its lit and hovered flags feed the
    // styling below.
    Pressable(onClick, Modifier.fillMaxWidth().padding(bottom = 8.dp), enabled = true) { p ->
        // Playing gets a red tint and border; a chosen card gets a white border.
        // Hover or choice brightens the fill of the other cards.
        Row(
            Modifier.fillMaxWidth()
                .clip(shape)
                .background(
                    when {
                        // Playing wins the fill over hover and choice, so the open episode always
                        // keeps its red tint.
                        playing -> Color(0x24FF2B2B)                 // red tint = playing now
                        !p.lit && !chosen -> Color(0x08FFFFFF)       // resting card
                        else -> Color(0x1AFFFFFF)                    // hovered or chosen
                    }
                )
                .border(
                    if (!chosen && !playing) 1.dp else 2.dp,
                    when {
                        // Chosen wins the border over playing, so a chosen playing card shows
                        // white at 2dp, not red.
                        chosen -> Pal.white                      // selected border = white
                        playing -> Color(0x99FF2B2B)             // playing-now border = red
                        else -> Color.Transparent                // unselected = no border, only the tint
                    },
                    shape,
                )
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(192.dp, 108.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFF0B0E17))) {
                // The episode's own image comes first; the show still fills in only when it is
                // empty.
                val img = e.image.ifEmpty { still }
                if (img.isNotBlank()) Picture(img, 192.dp, 108.dp, Modifier.matchParentSize())
                // Episode chip.
                Label("E" + e.num, style = Type.xs.copy(color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold),
                    modifier = Modifier.padding(7.dp).background(Color(0x99000000), RoundedCornerShape(6.dp))
                        .padding(horizontal = 7.dp, vertical = 3.dp))
                // Centred play badge when there's no art, and on hover.
                if (img.isBlank() || p.hovered) Box(
                    Modifier.align(Alignment.Center).size(40.dp).background(Color(0x99000000), CircleShape)
                        .border(1.5.dp, Color(0xE6FFFFFF), CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Icon("play_fill", 16.dp) }
                if (watched) Box(
                    Modifier.align(Alignment.TopEnd).padding(7.dp).size(22.dp).background(Pal.green, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Icon("check", 13.dp, tint = Color(0xFF07090F)) }
                // Drawn only with a known positive duration, which also keeps the division below
                // from dividing by zero.
                if (pr != null && pr.dur > 0) Box(
                    Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp).background(Color(0x40FFFFFF)),
                ) { Box(Modifier.fillMaxWidth((pr.pos.toFloat() / pr.dur).coerceIn(0.03f, 1f)).height(4.dp).background(Pal.red)) }
            }

            Spacer(Modifier.width(14.dp))

            Column(Modifier.weight(1f)) {
                // Highlight the episode that's currently open.
                if (playing) {
                    Label("NOW PLAYING", style = Type.xs.copy(color = Pal.red, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.2.sp))
                    Spacer(Modifier.height(2.dp))
                }
                Label(epName(e), style = Type.md.copy(color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold))
                val len = durationMs(e.duration)
                // Time left is shown only when a duration is stored; a position past the duration
                // gives a negative value to minutes().
                val left = pr?.takeIf { it.dur > 0 }?.let { trf("%s left", minutes(it.dur - it.pos)) }
                // Duration and time left on one line.
                if (len > 0 || left != null) {
                    Spacer(Modifier.height(2.dp))
                    Row {
                        if (len > 0) {
                            Label(minutes(len), style = Type.sm.copy(color = Pal.ink3, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
                        }
                        // Time left on a started episode, in white.
                        if (left != null) {
                            Label(
                                (if (len > 0) "  ·  " else "") + left,
                                style = Type.sm.copy(color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                            )
                        }
                    }
                }
                // At most two lines of story.
                val story = storyOf(e.plot)
                // An episode with an empty story skips both the spacer and the label, so the card
                // ends without a blank gap.
                if (story.isNotEmpty()) {
                    Spacer(Modifier.height(5.dp))
                    Label(story, style = Type.xs.copy(color = Pal.ink3, fontSize = 12.5.sp, fontWeight = FontWeight.Medium, lineHeight = 17.sp), lines = 2)
                }
            }
        }
    }
}
