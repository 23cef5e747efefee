package com.zalrizo.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.cleanTitle

// The HomeRows composable builds the home data in the background and lays out the
// continue-watching, top, studio, new film, new series and 4K rows.

@Composable
fun HomeRows(session: Session, onTab: (Tab) -> Unit) {
    // Row construction runs off the UI thread. Keyed on the catalog data so it rebuilds
    // when a fresh list arrives.
    val moviesData = session.moviesData
    val showsData = session.showsData
    // Both moviesData and showsData are keys, so a new list for either restarts the producer and
    // rebuilds every row after the first one.
    val data by produceState<HomeData?>(null, moviesData, showsData) {
        val t0 = System.nanoTime()
        // Dispatchers.Default keeps the row build off the UI thread, and the result is assigned
        // back in the producer's scope.
        value = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) { buildRows(moviesData, showsData) }
        com.zalrizo.desktop.Log.d("home", "rows prepared in ${(System.nanoTime() - t0) / 1_000_000} ms (in the background)")
    }

    // Continue watching — entries passing progressOk, deduped by cleaned title, at most 12.
    val cw = remember(session.progress, session.adultShown, session.movies, session.shows) {
        // The dedupe key ignores case and surrounding spaces after cleanTitle, so two entries for
        // the same title keep only the first one in progress order.
        session.progress.filter(session::progressOk).distinctBy { cleanTitle(it.title).lowercase().trim() }.take(12)
    }

    if (cw.isNotEmpty()) {
        Header({ Ico.History() }, "Continue watching")
        ScrollRow(cw, 420.dp + 22.dp) { c -> continueItem(session, c) }
    }

    // Returning here leaves the composition with only the continue-watching row until the
    // background build finishes, because data starts as null.
    val d: HomeData = data ?: return   // still preparing in the background

    if (d.top.isNotEmpty()) {
        Header({ Ico.Glyph("10") }, "Top 10 new films")
        // The index goes with each film so the item can show its rank, starting at 0.
        ScrollRow(d.top.withIndex().toList(), 270.dp) { (i, b) -> topItem(session, IndexedValue(i, b)) }
    }

    if (d.studios.isNotEmpty()) {
        Header({ Ico.Glyph("T") }, "Browse by studio")
        ScrollRow(d.studios, 360.dp + 16.dp) { st -> studioItem(session, onTab, st) }
    }

    if (d.newFilms.isNotEmpty()) {
        // With no movies data, or a count of zero or below, the chip text is empty.
        val chipTxt = moviesData?.newThisWeek?.takeIf { it > 0 }?.let { trf("%d new this week", it) } ?: ""
        Header({ Ico.Blocks() }, "New films", "See all", chipTxt) { onTab(Tab.Movies) }
        films(session, d.newFilms)
    }

    studioRow(d, session, onTab, 0)

    if (d.newSeries.isNotEmpty()) {
        Header({ Ico.Glyph("S") }, "New series", "See all") { onTab(Tab.Series) }
        ScrollRow(d.newSeries, 176.dp) { b -> seriesItem(session, b) }
    }

    studioRow(d, session, onTab, 1)

    if (d.uhd.isNotEmpty()) {
        Header({ Ico.Play() }, "In 4K Ultra HD", "See all") { openUhd(d, session, onTab) }
        films(session, d.uhd)
    }

    studioRow(d, session, onTab, 2)

}
