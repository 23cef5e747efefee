package com.zalrizo.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.zalrizo.desktop.data.Epg

// Item content for itemsIndexed: one ProgrammeRow per programme. Hovering selects the row; clicking
// selects it, switches to keyboard focus and plays the programme.
internal class ProgrammeListItemContent(private val items: List<Epg>, private val view: CatchupView, private val clock: Long, private val onPlay: (Epg) -> Unit) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val e = items[index]
        // The selected flag needs only a matching row, but the focused flag also needs view.keys,
        // so hover highlights without showing keyboard focus. The remember keys rebuild the click
        // lambda when the programme or onPlay changes.
        ProgrammeRow(e, index == view.row, view.keys && index == view.row, clock, remember(view, index) { { view.row = index } }, remember(view, index, onPlay, e) { { view.row = index; view.keys = true; onPlay(e) } })
    }
}
