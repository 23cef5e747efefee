/*
 * Builds home-screen rows of film posters and resume cards, routing clicks through Session:
 * posters open a movie route, progress cards resume playback, and a studio row's See all passes
 * that studio's full list to the Movies tab through a browse pin.
 */
package com.zalrizo.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.BrowsePin
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.Progress
import com.zalrizo.desktop.data.cleanTitle
import com.zalrizo.desktop.data.normForSearch

@Composable
private fun films(session: Session, items: List<BItem>) {
    ScrollRow(items, 176.dp) { s ->
        filmCard(session, s)
    }
}

@Composable
private fun filmCard(session: Session, it: BItem) {
    PosterCard(it,
        prefetch = { session.prefetch(it.id, false) },
        series = false,
        onClick = { film(session, it) })
}

private fun film(session: Session, it: BItem) { session.open(Route.Movie(it.id)) }

private fun show(session: Session, it: BItem) {
    session.open(Route.Show(it.id))
}

/**
 * Records the named list on the session, then switches to the Movies tab.
 */
private fun browse(session: Session, onTab: (Tab) -> Unit, name: String, items: List<BItem>) {
    session.browsePin = BrowsePin(false, name, items)
    onTab(Tab.Movies)
}

/**
 * Compares normalized titles, not raw ones, so the set must hold normForSearch output.
 */
private fun notShown(shown: Set<String>, it: BItem): Boolean = normForSearch(it.title) !in shown

@Composable
private fun progressCard(session: Session, p: Progress) {
    // Clamped so a position past the end leaves no time; pos 130 with dur 120 gives 0, so meta is
    // empty.
    val rem = (p.dur - p.pos).coerceAtLeast(0L)
    WideCard(p.image, cleanTitle(p.title),
        meta = if (rem > 0) trf("%s left", minutes(rem)) else "",
        // -1 marks an unknown duration
        progress = if (p.dur > 0) p.pos.toFloat() / p.dur else -1f,
        onClick = { session.resume(p) })
}

@Composable
private fun studioRow(d: HomeData, session: Session, onTab: (Tab) -> Unit, i: Int) {
    val (name, colors, items) = d.studioRows.getOrNull(i) ?: return
    // Studios with fewer than six titles get no row
    if (items.size < 6) return
    // See all uses the studio's full list from d.studios, matched by name, and falls back to the
    // row's own items.
    val all = d.studios.firstOrNull { it.first == name }?.third ?: items
    Header({ studioRowHeader(colors) }, trf("New on %s", name), "See all") {
        studioRowSeeAll(name, all, session, onTab)
    }
    films(session, items)
}

@Composable
private fun StudioTile(name: String, colors: List<Color>, items: List<BItem>, onClick: () -> Unit) {
    Pressable(onClick) { p ->
        studioTileContent(colors, items, name, p)
    }
}
