package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem

// Accessors for FavChannel's "now airing" state: programme title and elapsed fraction.
private fun favChannelNow(now: MutableState<Pair<String, Float>>): Pair<String, Float> = now.value
/**
 * Title and fraction are replaced together as one Pair, so readers never see a new title with an
 * old fraction; the write also triggers recomposition of anything reading the state.
 */
private fun setFavChannelNow(now: MutableState<Pair<String, Float>>, p: Pair<String, Float>) { now.value = p }

/* ======================================================================
   MY LIST (favorites)  - one row of poster cards.
   ====================================================================== */
@Composable
private fun myListRowItem(rows: List<List<Pair<BItem, Boolean>>>, session: Session, cellW: Float, itemScope: LazyItemScope, ri: Int) {
    // Each card is keyed by item id plus its Boolean flag, so card state follows the item when
    // rows reorder, and a flag change gives a fresh card. ri must be a valid index into rows.
    Row(
        Modifier.fillMaxWidth().padding(start = Cj.pad, end = Cj.pad, top = 8.dp, bottom = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(Cj.gap), verticalAlignment = Alignment.Top
    ) { rows[ri].forEach { entry -> key(entry.first.id, entry.second) { CjCard(session, entry.first, entry.second, cellW, progress = progressOf(session, entry.first, entry.second)) } } }
}
