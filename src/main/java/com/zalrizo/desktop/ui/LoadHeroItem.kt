/*
 * Builds the landing hero from one of three sources in order: an episode in progress, a movie in
 * progress, or the newest movie. Show and movie details come from the session caches first; VodApi
 * is called only when a cache misses, and its result is stored so later calls reuse it. Each meta
 * line joins its non-blank parts with " · ".
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.Progress
import com.zalrizo.desktop.data.VodApi
import com.zalrizo.desktop.data.cleanTitle

// Builds the landing hero from the last watched episode or movie, else the newest movie.
// null when there's nothing to show.
internal suspend fun loadHeroItem(
    last: Progress?,
    session: Session,
    cred: Cred,
    newest: BItem?,
): HeroItem? {
    if (last != null && last.kind == "episode") {
        // On a cache miss the fetched details are stored under the show id, so a repeated call
        // skips the request.
        val info = session.showInfos[last.showId]
            ?: VodApi.showInfo(cred, last.showId).also { session.showInfos[last.showId] = it }
        val name = cleanTitle(info.name)
        // Drop the show name: keep everything after the first " · " of the episode title.
        val epLabel = last.title.substringAfter(" · ", "")
        val meta = listOf(
            epLabel,
            trf("%s left", minutes(last.dur - last.pos)),
            info.genre.substringBefore(','),
            info.year,
        ).filter { it.isNotBlank() }.joinToString(" · ")
        val image = info.backdrop.ifEmpty { info.cover }
        // The divisor is at least 1, so a zero duration yields 0 or pos instead of a division by
        // zero; pos 600 and dur 2400 give 0.25.
        val prog = last.pos.toFloat() / last.dur.coerceAtLeast(1L)
        return HeroItem("episode", name, meta, image, prog, tr("SERIES · CONTINUE"), last.showId, last)
    }
    if (last != null) {
        // A non-numeric id becomes 0, and details are still fetched and cached under 0.
        val id = last.id.toIntOrNull() ?: 0
        val info = session.movieInfos[id]
            ?: VodApi.movieInfo(cred, id).also { session.movieInfos[id] = it }
        val name = cleanTitle(last.title)
        val meta = listOf(trf("%s left", minutes(last.dur - last.pos)), info.genre.substringBefore(','), info.year)
            .filter { it.isNotBlank() }.joinToString(" · ")
        val image = info.backdrop.ifEmpty { info.poster }
        val prog = last.pos.toFloat() / last.dur.coerceAtLeast(1L)
        return HeroItem("movie", name, meta, image, prog, tr("FILM · CONTINUE"), id, last)
    }
    if (newest != null) {
        val info = session.movieInfos[newest.id]
            ?: VodApi.movieInfo(cred, newest.id).also { session.movieInfos[newest.id] = it }
        val name = newest.title
        val meta = listOf(
            info.genre.substringBefore(','), info.year,
            info.duration.takeIf { it.isNotBlank() }?.let { epLength(it) }.orEmpty(),
        ).filter { it.isNotBlank() }.joinToString(" · ")
        // Fall back to the poster, then to the library image.
        val image = info.backdrop.ifEmpty { info.poster }.ifEmpty { newest.image }
        val ext = info.ext.ifEmpty { session.movies?.byId(newest.id)?.ext ?: "mp4" }
        // -1f stands for no progress, and no progress record is passed for a new film.
        return HeroItem("movie", name, meta, image, -1f, tr("NEW FILM"), newest.id, null, ext)
    }
    return null
}
