package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem

// Builds the items of a poster's dropdown menu: play or resume, the My List toggle, and opening the page.
@Composable
private fun ColumnScope.PosterMenuItems(s: Session, it: BItem, series: Boolean, mine: Boolean, close: () -> Unit) {
    if (!series) {
        // Only films get a Play entry. Progress is looked up under the id prefixed with "m", and
        // any saved entry switches the label to Resume.
        val resume = s.progressOf("m" + it.id) != null
        val onPlay = remember(s, it) {
            { playMovie(s, it.id, it.title, it.image, s.movies?.byId(it.id)?.ext.orEmpty().ifEmpty { "mp4" }) }
        }
        PosterMenuLine(close, "play_fill", if (resume) "Resume" else "Play", onPlay)
    }
    // Keyed on series too, so a reused slot never toggles the wrong list.
    val toggle = remember(series, s, it) {
        { if (series) s.toggleMyShow(it.id) else s.toggleMyMovie(it.id) }
    }
    PosterMenuLine(
        close,
        if (mine) "close" else "plus",
        if (mine) "Remove from My List" else "Add to My List",
        toggle
    )
    val openPage = remember(s, series, it) {
        { s.open(if (series) Route.Show(it.id) else Route.Movie(it.id)) }
    }
    PosterMenuLine(close, "info", if (series) "Open the series" else "Open the film", openPage)
}

// A menu entry that closes the menu before running its action.
@Composable
private fun PosterMenuLine(close: () -> Unit, icon: String, text: String, act: () -> Unit) {
    // Closes the menu first, then runs the action.
    val onClick = remember(close, act) { { close(); act() } }
    DropdownMenuItem(onClick = onClick) {
        Icon(icon, 18.dp, Pal.ink2)
        Spacer(Modifier.width(12.dp))
        Label(text, Type.md)
    }
}
