/*
 * Lays out one channel's row of the TV guide as a lazy-list item. Each instance holds values
 * captured from the guide, and invoke takes the channel at index i, works out its programmes and
 * catch-up counterpart, and builds the row. The row is a fixed-width tile that starts watching
 * when pressed, beside a programme lane that fills the remaining width. The clock and the
 * selection state are shared mutable state handed through to the lane.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.CatchupTables
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.Epg

/**
 * One guide row: the channel tile and its programme lane, built from the guide's captured values.
 */
class TvGuideRowItem(
    private val items: List<Channel>,
    private val catchupOf: (Channel) -> Channel?,
    private val playingRow: Int?,
    private val from: Long,
    private val clock: MutableLongState,
    private val onWatch: (Channel) -> Unit,
    private val selChannel: Channel?,
    private val to: Long,
    private val selEpg: Epg?,
    private val sel: MutableState<Pair<Int, Long>?>,
    private val onCatchup: (Channel, Channel, Epg) -> Unit,
    private val session: Session,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items, or the list lookup throws.
        val c = items[i]
        // Read the ticks so the row recomposes when the guide cache or catch-up tables change.
        GuideCache.tick
        CatchupTables.tick
        // The programme list is computed on every recomposition from the window start, the
        // catch-up lookup and the shared clock.
        val progs = progsOf(from, catchupOf, clock, c)
        // Null when the lookup finds no catch-up counterpart; both the tile and the lane receive
        // this value.
        val cu = catchupOf(c)
        // Compares playingRow with the channel id, not with the index i. For example, playingRow 7
        // marks only the channel whose id is 7, and null marks no row.
        val rowSelected = playingRow != null && c.id == playingRow
        // The outer height is ROW_H plus 6 dp, and the 6 dp bottom padding takes that extra back,
        // so the content stays ROW_H tall with a 6 dp gap below it.
        Row(
            Modifier.fillMaxWidth().height(ROW_H + 6.dp).padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Channel tile.
            Pressable(onClick = WatchAction(onWatch, c), modifier = Modifier.width(CHANNEL_W).fillMaxHeight().padding(end = 8.dp)) { p ->
                TvGuideItem(c, rowSelected, selChannel, p, cu)
            }
            // Programme lane for this channel.
            BoxWithConstraints(
                Modifier.weight(1f).fillMaxHeight()
            ) {
                // The lane takes the width left after CHANNEL_W, and the from to window is passed
                // along with it.
                TvGuideLaneContent(progs, from, to, cu, clock, selChannel, c, selEpg, sel, onCatchup, onWatch, session)
            }
        }
    }
}
