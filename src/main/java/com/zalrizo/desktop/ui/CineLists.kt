package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.play.Player

// Column count (wide screens get at least 4) and the card width that fills the row
private fun gridOf(width: Dp): Pair<Int, Dp> {
    // Cards are laid out inside the horizontal padding on both sides.
    val inner = width - Cj.pad * 2
    // n cards need n*cardW + (n-1)*gap, so one extra gap lets a single division count them. With
    // inner 800, gap 20 and cardW 180, 820/200 gives 4 columns.
    val cols = ((inner + Cj.gap) / (Cj.cardW + Cj.gap)).toInt()
        .coerceIn(if (width >= 1000.dp) 4 else 2, 6)
    // Leftover width is shared out so the cards fill the row exactly. With width 840, pad 20, gap
    // 20 and 4 columns, each card is (840-40-60)/4 = 185.
    return cols to ((width - Cj.pad * 2 - Cj.gap * (cols - 1)) / cols)
}

// ================================ MY LIST ================================
@Composable
fun MyListScreen(session: Session, player: Player, onWatchLive: () -> Unit, onTab: (Tab) -> Unit) {
    val lib = session.live
    // Ids missing from the live library, or rejected by channelOk, are dropped. With no library
    // the list is empty.
    val chans = session.favs.mapNotNull { lib?.byId(it) }.filter { session.channelOk(it) }
    // favourited movies & series
    val movies = session.myMovies.mapNotNull { id -> session.moviesData?.byId?.get(id)?.let { it to false } }
    val shows = session.myShows.mapNotNull { id -> session.showsData?.byId?.get(id)?.let { it to true } }
    val titles = movies + shows
    val list = rememberLazyListState(); NavScrollOf(list)
    BoxWithConstraints(Modifier.fillMaxSize().background(Cj.bg)) {
        LazyColumn(Modifier.fillMaxSize(), state = list, contentPadding = PaddingValues(vertical = 28.dp), verticalArrangement = Arrangement.spacedBy(Cj.gap)) {
            item { Title("My List"); Text("Movies, series and channels you saved", color = Cj.muted, fontSize = 13.sp) }
            if (titles.isNotEmpty()) item {
                Text("MOVIES & SHOWS", color = Cj.teal, fontSize = 10.5.sp, fontFamily = JetBrainsMono, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp, modifier = Modifier.padding(start = Cj.pad))
                Spacer(Modifier.height(6.dp))
                LazyRow(contentPadding = PaddingValues(horizontal = Cj.pad), horizontalArrangement = Arrangement.spacedBy(Cj.gap)) {
                    // The prefix keeps a movie and a series with the same ref from sharing a key.
                    items(titles, key = { (itm, isS) -> (if (isS) "s" else "m") + itm.ref }) { (itm, isS) ->
                        PosterCard(name = itm.title, posterUrl = itm.poster, rating = itm.rating, tone = Cj.col[titles.indexOf(itm to isS).let { if (it < 0) 0 else it } % Cj.col.size], isSeries = isS, badge = if (isS) "SERIES" else "MOVIE", w = Cj.cardW, newLabel = false) {
                            if (isS) { session.openSeries(itm, player, onWatchLive, onTab) } else { session.openMovie(itm, player, onWatchLive, onTab) }
                        }
                    }
                }
                // CHANNELS sub-heading follows the Movies row when both exist
                if (chans.isNotEmpty()) { Spacer(Modifier.height(12.dp)); Text("CHANNELS", color = Cj.teal, fontSize = 10.5.sp, fontFamily = JetBrainsMono, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp, modifier = Modifier.padding(start = Cj.pad)); Spacer(Modifier.height(6.dp)) }
            }
        }
    }
}
