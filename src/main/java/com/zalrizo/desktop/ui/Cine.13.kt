package com.zalrizo.desktop.ui

import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.VodApi
import com.zalrizo.desktop.data.episodeUrl
import com.zalrizo.desktop.data.movieUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Picks a stream URL and a start position (ms) for a preview of a movie or series.
private suspend fun previewSource(session: Session, c: Cred, item: BItem, series: Boolean): Pair<String, Long>? {
    if (!series) {
        val ext = session.movies?.byId(item.id)?.ext?.ifEmpty { null } ?: "mp4"
        val p = session.progressOf("m${item.id}")
        val dur = session.movieInfos[item.id]?.duration?.let(::durationMs) ?: 0L
        // Resume the saved position unless it is near the start or the end; otherwise jump ~12% in.
        val start = if (p != null && p.pos > 60_000L && (p.dur == 0L || p.dur - p.pos > 300_000L)) p.pos
            else if (dur > 0L) (dur * 0.12).toLong().coerceAtLeast(20_000L) else 480_000L
        return c.movieUrl(item.id, ext) to start
    }
    val last = session.progress.firstOrNull { it.showId == item.id }
    if (last != null) return c.episodeUrl(last.id, last.ext) to last.pos.coerceAtLeast(60_000L)
    // A failed fetch gives null and is not cached, so the next call tries again.
    val info = session.showInfos[item.id] ?: runCatching {
        withContext(Dispatchers.IO) { VodApi.showInfo(c, item.id) }
    }.getOrNull()?.also { session.showInfos[item.id] = it }
    // A show with no season or episode gets no preview.
    val e = info?.seasons?.firstOrNull()?.second?.firstOrNull() ?: return null
    return c.episodeUrl(e.id, e.ext) to 180_000L
}

// Parses "h:m:s", "m:s" or a single number; a lone number above 400 counts as seconds, otherwise minutes.
fun durationMs(d: String): Long {
    // Digits are kept from each part and empty parts are dropped, so "1:30:00" gives 5,400,000 ms
    // and "1::30" reads as m:s.
    val p = d.trim().split(":").mapNotNull { it.trim().filter(Char::isDigit).toLongOrNull() }
    return when (p.size) {
        // "95" means 95 minutes (5,700,000 ms); "5400" means 5,400 seconds.
        1 -> if (p[0] > 400L) p[0] * 1000 else p[0] * 60000
        2 -> (p[0] * 60 + p[1]) * 1000
        3 -> (p[0] * 3600 + p[1] * 60 + p[2]) * 1000
        else -> 0L
    }
}
