/*
 * Picks the stream URL and start position in milliseconds for a preview, or null when nothing is
 * playable; all lookups run on the IO dispatcher.
 */
package com.zalrizo.desktop.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.play.PreviewPlayer
import com.zalrizo.desktop.play.Previews
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private suspend fun previewSource(
    session: Session, c: Cred, item: BItem, series: Boolean,
): Pair<String, Long>? = withContext(Dispatchers.IO) {
    // Any exception from the lookups yields null, so callers see a failure the same way as missing
    // data.
    try {
        if (!series) {
            // A saved position under 30 s or within 30 s of the end restarts at 0, so 590,000 of
            // 600,000 ms gives 0; with no duration, any position of 30 s or more also gives 0.
            val startMs = (Wco(session).played(c, setOf(item.id))[item.id] ?: 0L)
                .let { if (it < 30_000L || it > (item.durationMs ?: 0L) - 30_000L) 0L else it }
            Xtream.playbackLine(c, item)?.let { it to startMs }
        } else {
            // A series previews the first episode listed, and an empty list returns null.
            val ep = Wco(session).episodesFor(c, item.id).firstOrNull() ?: return@withContext null
            val url = Xtream.episodeUrl(c, ep.seriesId, ep.id, ep.container) ?: return@withContext null
            // Episode positions are used as stored, without the 30 s clamp.
            val start = Wco(session).played(c, setOf(ep.id))[ep.id] ?: 0L
            url to start
        }
    } catch (_: Exception) { null }
}
