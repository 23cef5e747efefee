package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.CatchupTables
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.Epg
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

// Height of a guide row and width of its channel tile.
internal val ROW_H = 64.dp
/**
 * CHANNEL_W also pads the start of the time header, so the half-hour labels line up with the lanes
 * and not with the channel tiles.
 */
internal val CHANNEL_W = 280.dp

internal fun setTvGuideSelection(sel: MutableState<Pair<Int, Long>?>, v: Pair<Int, Long>?) { sel.value = v }

/**
 * A row's programmes: the short guide, and before it, for a window that starts in the past, the
 * catch-up table of the channel's replay copy. Null while neither has arrived.
 */
internal fun progsOf(from: Long, catchupOf: (Channel) -> Channel?, clock: MutableLongState, c: Channel): List<Epg>? {
    val guide = GuideCache.of(c.id)
    val past = catchupOf(c)?.takeIf { from < clock.longValue }?.let { CatchupTables.of(it.id) }
    // With no catch-up copy, or a window that does not start in the past, the short guide alone is
    // returned, and it may itself be null.
    if (past == null) return guide
    // The guide is cut at the end of the last catch-up programme so the two lists never overlap.
    // If the table ends at 1000, a guide item starting at 900 is dropped and one at 1000 is kept.
    // An empty table gives 0, so the whole guide stays.
    val after = past.maxOfOrNull { it.stop } ?: 0L
    return past + guide.orEmpty().filter { it.start >= after }
}

/** The guide's clock in epoch seconds, moved on every 30 seconds. */
@Composable
private fun rememberGuideClock(): MutableLongState {
    val clock = remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // The loop ends only when the effect leaves composition. Between ticks the clock can be up to
    // 30 s behind.
    LaunchedEffect(Unit) { while (true) { delay(30_000); clock.longValue = System.currentTimeMillis() / 1000 } }
    return clock
}

/** The TV-guide grid: one lane of programmes a channel over a three-hour window, moved by the hour. */
@Composable
fun TvGuide(
    session: Session, channels: List<Channel>, playingRow: Int?,
    onWatch: (Channel) -> Unit, onCatchup: (Channel, Channel, Epg) -> Unit,
    catchupOf: (Channel) -> Channel? = TvGuideNoopChannel,
) {
    val clock = rememberGuideClock()
    // The window starts one half hour before the current one. At 10:47 it starts at 10:00 and runs
    // to 13:00.
    var from by remember { mutableLongStateOf(clock.longValue / 1800 * 1800 - 1800) }
    val to = from + 3 * 3600
    val sel = remember { mutableStateOf<Pair<Int, Long>?>(null) }
    // sel holds a channel id and a programme start. If that channel is no longer in channels,
    // nothing is selected.
    val selChannel = sel.value?.let { (id, _) -> channels.firstOrNull { it.id == id } }
    val selEpg = selChannel?.let { progsOf(from, catchupOf, clock, it) }?.firstOrNull { it.start == sel.value?.second }
    val st = rememberLazyListState()
    // Loads the guides, and the catch-up tables, of the rows in view.
    LaunchedEffect(st, channels, from) {
        // collectLatest cancels the pending load on every scroll, so only rows that stay in view
        // for 300 ms are loaded.
        snapshotFlow { st.layoutInfo.visibleItemsInfo.map { it.index } }.collectLatest { idx ->
            delay(300)
            // getOrNull skips indices that are past the end of the list.
            idx.mapNotNull(channels::getOrNull).forEach { c ->
                launch { wantGuideForChannel(session, c) }
                val cu = catchupOf(c)
                val cred = session.cred
                // Catch-up tables are asked for only when there are credentials and the window
                // starts before now.
                if (cu != null && cred != null && from < clock.longValue) launch { wantCatchup(cred, cu) }
            }
        }
    }
    val row = TvGuideRowItem(channels, catchupOf, playingRow, from, clock, onWatch, selChannel, to, selEpg, sel, onCatchup, session)
    Column {
        Row(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
            // Earlier and Later move the window by whole hours, while Now snaps back to the
            // half-hour start.
            Pill("Earlier", "arrow_back") { from -= 3600 }
            Box(Modifier.width(10.dp))
            Pill("Now") { from = clock.longValue / 1800 * 1800 - 1800 }
            Box(Modifier.width(10.dp))
            Pill("Later", "next") { from += 3600 }
        }
        // The half hours over the lanes.
        BoxWithConstraints(Modifier.fillMaxWidth().padding(start = CHANNEL_W).height(24.dp)) {
            for (t in from until to step 1800) {
                // Each label is offset by its share of the window. t = from + 1800 sits at 1/6 of
                // the width. Times.hm takes milliseconds.
                Label(Times.hm(t * 1000), Type.xs, Modifier.offset(x = maxWidth * ((t - from).toFloat() / (to - from))))
            }
        }
        // Rows are keyed by channel id, so a row keeps its state when the list changes order.
        LazyColumn(state = st) { items(channels.size, key = { channels[it].id }) { i -> row(this, i) } }
    }
}

/** A small guide: the lanes of a few channels around [playing] over the next two hours, asked for every minute. */
@Composable
fun MiniGuide(
    session: Session, list: List<Channel>, playing: Channel, onWatch: (Channel) -> Unit,
    catchupOf: (Channel) -> Channel? = MiniGuideNoopChannel,
) {
    // A channel that is not in the list counts as index 0.
    val i = list.indexOfFirst { it.id == playing.id }.coerceAtLeast(0)
    // The rows are the playing channel and one on each side, clipped at the ends: index 0 gives
    // rows 0 and 1.
    val rows = remember(list, i) { list.subList((i - 1).coerceAtLeast(0), (i + 2).coerceAtMost(list.size)) }
    LaunchedEffect(rows) { miniGuidePolling(rows, session) }
    val clock = rememberGuideClock()
    // The mini guide starts at the current half hour and covers two hours.
    val from = clock.longValue / 1800 * 1800
    val sel = remember { mutableStateOf<Pair<Int, Long>?>(null) }
    val row = TvGuideRowItem(rows, catchupOf, playing.id, from, clock, onWatch, null, from + 2 * 3600, null, sel,
        { c, cu, e -> session.playCatchup(c, cu, e) }, session)
    // The height fits every row exactly (ROW_H plus 6 dp each), and scrolling is off.
    LazyColumn(Modifier.fillMaxWidth().height((ROW_H + 6.dp) * rows.size), userScrollEnabled = false) {
        items(rows.size, key = { rows[it].id }) { row(this, it) }
    }
}
