/*
 * Draws one channel's guide row in a box whose width spans the [from, to) time window. Each
 * programme that overlaps the window is clipped to it and placed as a cell, with x positions
 * scaled linearly from time by xOffset. When nothing overlaps, a rounded placeholder says why
 * instead. A lit cell writes itself into the shared selected state, and pressing it runs catch-up
 * or live watch.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.Epg
import com.zalrizo.desktop.data.replayable

private const val CELL_GAP_DP = 4

/**
 * One channel's programme lane: cells positioned over the [from, to) window, a placeholder when nothing
 * is in view, and a needle at the current time.
 */
@Composable
fun BoxWithConstraintsScope.TvGuideLaneContent(
    progs: List<Epg>?, from: Long, to: Long,
    catchupChannel: Channel?, clock: MutableLongState, selectedChannel: Channel?, rowChannel: Channel,
    selectedEpg: Epg?, selected: MutableState<Pair<Int, Long>?>,
    onCatchup: (Channel, Channel, Epg) -> Unit, onWatch: (Channel) -> Unit, session: Session,
) {
    val w = maxWidth
    // The overlap test keeps programmes that straddle either edge. For a 10:00–11:00 window it
    // keeps 9:30–10:15 but drops a programme ending exactly at 10:00.
    val inView = progs?.filter { it.stop > from && it.start < to } ?: emptyList()
    if (progs == null || inView.isEmpty()) {
        val msg = when {
            progs == null -> "…"
            // The catch-up message applies only when the whole window is already past and there is
            // no catch-up channel.
            to <= clock.longValue && catchupChannel == null -> tr("No catch-up for this channel")
            else -> tr("No guide")
        }
        Box(
            Modifier.fillMaxSize().background(Color(0xFF111217), RoundedCornerShape(10.dp)).padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Label(msg, Type.sm.copy(color = Pal.ink4))
        }
    }
    inView.forEach { e ->
        val a = maxOf(e.start, from); val b = minOf(e.stop, to)
        // Live means the clock is in [start, stop), the same half-open rule as the window.
        val now = e.start <= clock.longValue && e.stop > clock.longValue
        val picked = selectedChannel?.id == rowChannel.id && selectedEpg == e
        val again = catchupChannel != null && replayable(e, clock.longValue)
        val onSelect = remember(selected, rowChannel, e) { SelectEpgAction(rowChannel, e, selected) }
        // A cell under the pointer or the focus becomes the selection; a press plays it.
        Pressable(
            remember(again, onCatchup, rowChannel, catchupChannel, e, onWatch) {
                // Without a catch-up channel, the row's own channel is passed in its place.
                CatchupOrWatchAction(again, onCatchup, rowChannel, catchupChannel ?: rowChannel, e, onWatch)
            },
            Modifier.tvGuideLaneCellPosition(w, from, to, a, b),
        ) { p ->
            LaunchedEffect(p.lit) { if (p.lit) onSelect() }
            ProgramCell(e, a, b, w.value, from, to, now, again, picked, session, rowChannel, clock.longValue, p)
        }
    }
    // "Now" needle.
    if (from <= clock.longValue && clock.longValue < to) {
        Box(Modifier.offset(x = w.xOffset(from, to, clock.longValue)).width(2.dp).fillMaxHeight().background(Pal.red))
    }
}

/**
 * The gap keeps neighbouring cells apart, and the 2.dp floor keeps short programmes visible. For a
 * 1000.dp hour, a one-minute programme gets about 16.7 − 4 = 12.7dp.
 */
private fun Modifier.tvGuideLaneCellPosition(w: Dp, from: Long, to: Long, a: Long, b: Long): Modifier =
    offset(x = w.xOffset(from, to, a))
        .width((w.xOffset(from, to, b) - w.xOffset(from, to, a) - CELL_GAP_DP.dp).coerceAtLeast(2.dp))
        .fillMaxHeight()

/**
 * Maps time linearly onto width: from gives 0 and to gives the full width. For a 1000dp hour, 15
 * minutes in lands at 250dp.
 */
private fun Dp.xOffset(from: Long, to: Long, t: Long): Dp =
    this * ((t - from).toFloat() / (to - from))
