package com.zalrizo.desktop.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.qualityOf

/** MetaLine renders the film meta line: year · quality · Series · rating. */
@Composable
fun MetaLine(item: BItem, series: Boolean, size: Int = 14) {
    Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
        // Years outside 1900..2100 are hidden, so a 0 year never shows.
        if (item.year in 1900..2100) { Label(item.year.toString(), Type.md.copy(color = Pal.ink2, fontSize = size.sp, fontWeight = FontWeight.SemiBold)) }
        // An empty quality from the name becomes "HD".
        val q = qualityOf(item.name).ifEmpty { "HD" }
        Label(q, Type.xs.copy(color = Pal.ink2, fontSize = 11.sp, fontWeight = FontWeight.Bold),
            Modifier.border(1.dp, Color(0x99C3C9DA), RoundedCornerShape(3.dp)).padding(horizontal = 6.dp, vertical = 1.dp))
        if (series) Label("Series", Type.md.copy(color = Pal.ink2, fontSize = size.sp, fontWeight = FontWeight.SemiBold))
        // Ratings outside (0, 10] are hidden; 8.46 shows as "★ 8.5".
        if (item.rating > 0 && item.rating <= 10) Label("★ %.1f".format(item.rating), Type.md.copy(color = Pal.amber, fontSize = size.sp))
    }
}

/** Plays a movie directly, or resumes / opens a series depending on saved progress. */
fun playItem(session: Session, item: BItem, series: Boolean) {
    if (!series) {
        // A missing movie entry or an empty ext both fall back to "mp4", because ifEmpty turns ""
        // into null for the elvis.
        playMovie(session, item.id, item.title, item.image, session.movies?.byId(item.id)?.ext?.ifEmpty { null } ?: "mp4")
        return
    }
    // Only the first progress record for this show is resumed; with none, the show page opens
    // instead.
    val r = session.progress.firstOrNull { it.showId == item.id }
    if (r != null) resume(session, r) else session.open(Route.Show(item.id))
}
