/*
 * Provides a round icon button, the routine that starts playback for a movie or show, and the body
 * of the browse hover preview card. The card's image and chevron open the detail route, and its
 * play button calls playItem; each of these actions hides HoverCard first. playItem resolves a
 * target from Session's cached show state and falls back to loading seasons and episodes on IO
 * only when no cached episode is found. Every path that opens the player first clears the play
 * queue under a movie: or show: key.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.Season
import kotlinx.coroutines.launch

/** Round icon button; filled with the play colours while active. */
@Composable
fun CjCircle(icon: String, size: Dp, active: Boolean = false, onClick: () -> Unit) {
    Pressable(
        onClick, if (active) P.playBg else Color.White.copy(alpha = 0.12f),
        circle = true, stroke = if (active) Color.Transparent else Line.copy(alpha = 0.35f),
    ) {
        Icon(icon, Modifier.size(size).padding(10.dp), if (active) P.playFg else CText)
    }
}

/**
 * Returns at once. The movie itself, a recorded open item or the first cached episode opens
 * synchronously, and otherwise the first episode is found on IO.
 */
internal fun playItem(session: Session, item: BItem, series: Boolean) {
    if (!series) {
        session.setPlayQueue(emptyList(), "movie:${item.id}"); session.open(Route.Player(item.id, isSeries = false)); return
    }
    val open = session.showOpenItem[item.id]
    if (open != null) { session.setPlayQueue(emptyList(), "show:${item.id}"); session.open(Route.Player(open, isSeries = true)); return }
    // The lookup below reads the cache as it stands after this call.
    if (!session.showsCached(item.id)) session.loadSeasons(item.id)
    val seasons = session.showSeasons[item.id]
    // Walks the seasons in order and takes the first episode of the first season whose episode
    // list is cached and not empty.
    val first = seasons?.firstNotNullOfOrNull { s -> session.showEpisodes[item.id to s.id]?.firstOrNull() }
    if (first != null) { session.setPlayQueue(emptyList(), "show:${item.id}"); session.open(Route.Player(first.id, isSeries = true)); return }
    session.toast("Opening from the start…")
    IO.launch {
        val seasons2 = session.showSeasons[item.id] ?: session.ensureSeasons(item.id)
        // Episodes are ensured one season at a time and the walk stops at the first season that
        // yields one, so later seasons are not requested.
        val first2 = ArrayDeque<Season>(seasons2).firstNotNullOfOrNull { session.ensureEpisodes(item.id, it.id).firstOrNull() }
        if (first2 != null) { session.setPlayQueue(emptyList(), "show:${item.id}"); session.open(Route.Player(first2.id, isSeries = true)) } else session.toast("Couldn't start playback")
    }
}

// ── The browse hover preview card ──────────────────────────────────────────────

@Composable private fun HoverBody(session: Session, t: HoverTarget, w: Dp) {
    val item = t.item
    val open = remember(session, t, item) { { HoverCard.hide(); session.open(if (t.series) Route.Show(item.id) else Route.Movie(item.id)) } }
    // A fresh owner per target, so a delayed bounds-poll from the PREVIOUS card
    // can't clobber this one.
    val owner = remember(t) { Any() }
    // Only the image area is this press target. The action row and metadata come after it, outside
    // the Pressable.
    Pressable(open, lift = false) { press ->
        Column(
            Modifier
                .fillMaxSize()
                .onGloballyPositioned { HoverCard.advertise(owner, it) }
                .background(CSoft)
                .liftScale(press.pressed)
                .liftGlow(press.hovered),
        ) {
            // Sets a 16:9 frame from the card width; for example, a 320dp card gives a 180dp-high
            // image.
            Box(Modifier.fillMaxWidth().height(w * 9f / 16f), Alignment.Center) {
                Backdrop(session, item, t.series, 1920)
                // No scrim: the image stays at full brightness, the glyph alone
                // carries "this opens"
                Icon("play", Modifier.size(Metrics.hoverPlay), CText)
            }
        }
    }
    Column(Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val play = remember(session, item, t) { { HoverCard.hide(); playItem(session, item, t.series) } }
            Pressable(play) {
                Icon("play", Modifier.padding(10.dp).size(20.dp), CText)
            }
            // Uses t.series to pick the list. The icon shows a check while the id is in that list,
            // and a click toggles membership in the same list.
            val mine = if (t.series) item.id in session.myShows else item.id in session.myMovies
            CjCircle(if (mine) "check" else "plus", 40.dp) {
                if (t.series) session.toggleMyShow(item.id) else session.toggleMyMovie(item.id)
            }
            Spacer(Modifier.weight(1f))
            CjCircle("chevron_down", 40.dp) { open() }
        }
        Spacer(Modifier.height(14.dp))
        MetaLine(item, t.series)
        // Series take their genre from the item, while movies read it from movieInfos, so a movie
        // without loaded info shows no genre line.
        val raw = if (t.series) item.genre else session.movieInfos[item.id]?.genre
        // "Drama, Crime/ Thriller, Mystery" becomes Drama, Crime, Thriller: the text is split on
        // commas and slashes, trimmed, cleared of blanks and cut to three.
        val genres = raw?.split(',', '/')?.map { it.trim() }?.filter { it.isNotEmpty() }?.take(3).orEmpty()
        if (genres.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Label(genres.joinToString("  \u2022  "), Type.sm.copy(fontWeight = FontWeight.Medium))
        }
    }
}
