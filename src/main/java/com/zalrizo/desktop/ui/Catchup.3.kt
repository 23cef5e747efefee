package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.Epg
import com.zalrizo.desktop.data.replayable

@Composable
private fun ProgrammeList(
    progs: List<Epg>,
    view: CatchupView,
    clock: Long,
    onPlay: (Epg) -> Unit,
) {
    val st = rememberLazyListState()
    // When the selected row changes, scroll it into view if it is off-screen;
    // leave the list alone when it is already visible.
    LaunchedEffect(view.row, progs) {
        val r = view.row
        if (r < 0) return@LaunchedEffect
        val first = st.firstVisibleItemIndex
        // Before the first layout no items are visible; use at least 1 so the range check still
        // works.
        val n = st.layoutInfo.visibleItemsInfo.size.coerceAtLeast(1)
        val margin = 1
        // Treat the last visible row as off-screen (margin 1), so a row that is only partly shown
        // still scrolls.
        if (r >= first && r < first + n - margin) return@LaunchedEffect
        // Land two rows above the target so some context shows; row 0 or 1 scrolls to the top.
        st.animateScrollToItem((r - 2).coerceAtLeast(0))
    }
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().dragScroll(st)
                // Keep the rows clear of the scrollbar at the right edge.
                .padding(end = 10.dp),
            state = st,
            content = { programmeListContent(progs, view, clock, onPlay, this) },
        )
        ListBar(st, Modifier.align(Alignment.CenterEnd))
    }
}

@Composable
internal fun ProgrammeRow(
    e: Epg,
    chosen: Boolean,
    ringed: Boolean,
    clock: Long,
    onHover: () -> Unit,
    onClick: () -> Unit,
) {
    // Airing means start is at or before the clock and stop is after it, so a programme ending
    // exactly now counts as past.
    val now = e.start <= clock && e.stop > clock
    val later = e.start > clock
    val canPlay = replayable(e, clock)
    // Round the length up to whole minutes, never below 1; for example 61 seconds shows as 2.
    val minutes = ((e.stop - e.start + 59) / 60).coerceAtLeast(1L)
    Pressable(onClick, Modifier.fillMaxWidth().padding(bottom = 8.dp), canPlay || now, false) { press ->
        programmeRowContent(onHover, chosen, later, canPlay, now, ringed, e, minutes, press)
    }
}

/** Activate a programme in the catchup panel. */
private fun catchupPanelAct(
    session: Session,
    row: Channel,
    copy: Channel,
    onWatchLive: () -> Unit,
    clock: MutableLongState,
    e: Epg,
) {
    // A replayable programme plays catchup first; if it is not replayable and is airing now, open
    // the live channel; otherwise nothing happens.
    when {
        replayable(e, clock.longValue) -> playCatchup(session, row, copy, e)
        e.start <= clock.longValue && e.stop > clock.longValue -> onWatchLive()
    }
}
