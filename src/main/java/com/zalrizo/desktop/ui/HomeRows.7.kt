/*
 * Small building blocks for home-screen rows, most of which wire a card or tile to the session so
 * taps route through film, show or browse and prefetching through session.prefetch. Top cards
 * prefetch with false, while series poster cards prefetch with true. Studio entries arrive as
 * triples of name, gradient colours and items.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem
import kotlin.collections.IndexedValue

@Composable
private fun studioRowAccent(colors: List<Color>) {
    // The 3 dp corner radius is half the 6 dp width, so both ends of the bar are fully rounded.
    Box(
        Modifier.size(6.dp, 22.dp).clip(RoundedCornerShape(3.dp))
            .background(Brush.verticalGradient(colors)),
    )
}

// browse a whole studio
private fun studioRowBrowse(session: Session, onTab: (Tab) -> Unit, name: String, all: List<BItem>) {
    browse(session, onTab, name, all)
}

@Composable
private fun topRowItem(session: Session, indexed: IndexedValue<BItem>) {
    val item = indexed.value;
    // The zero-based index becomes a one-based rank, so the first entry shows as 1.
    TopCardD(
        n = indexed.index + 1,
        item = item,
        prefetch = { session.prefetch(item.id, false) },
        onClick = { film(session, item) }
    )
}

@Composable
private fun studioTileRow(session: Session, onTab: (Tab) -> Unit, studio: Triple<String, List<Color>, List<BItem>>) {
    // Triple fields are read in order: name, colours, then items.
    val (name, colors, items) = studio
    StudioTile(name = name, colors = colors, items = items,
        onClick = { studioRowBrowse(session, onTab, name, items) })
}

@Composable
private fun posterRowItem(session: Session, item: BItem) {
    PosterCard(item, prefetch = { session.prefetch(item.id, true) }, series = true, onClick = { show(session, item) })
}

/**
 * Uses the translated title and the full uhdAll list.
 */
private fun uhdBrowse(session: Session, onTab: (Tab) -> Unit, d: HomeData) =
    browse(session, onTab, tr("In 4K Ultra HD"), d.uhdAll)

@Composable
private fun headerAction(action: String, p: Press) {
    // The arrow follows the translated text, and the colour is white only while p.lit is true.
    Label("${tr(action)}  ›", Type.sm.copy(color = if (p.lit) Pal.white else Pal.ink3, fontWeight = FontWeight.SemiBold))
}
