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

@Composable
fun PreviewVideo(
    session: Session, owner: Any, item: BItem, series: Boolean,
    modifier: Modifier, delayMs: Long, active: Boolean = true,
) {
    val pv = Previews.player ?: return
    // The prefix keeps a movie and a series with the same id apart.
    val key = (if (series) "s" else "m") + item.id
    val enabled = Previews.enabled

    LaunchedEffect(owner, active, enabled) {
        // Reads Previews.enabled live rather than the captured value, so a toggle that restarts
        // this effect sees the current setting.
        if (!active || !Previews.enabled) { Previews.leave(owner); return@LaunchedEffect }
        // A change of owner, active or enabled during this wait cancels the effect before anything
        // is requested.
        delay(delayMs)
        val c = session.cred ?: return@LaunchedEffect
        val (url, start) = previewSource(session, c, item, series) ?: return@LaunchedEffect
        Previews.want(owner, key, url, start)
    }
    DisposableEffect(owner) { onDispose { Previews.leave(owner) } }

    // The shared player belongs to this call only when the same owner instance holds it for this item.
    val mine = Previews.owner === owner && pv.key == key
    val alpha by animateFloatAsState(
        targetValue = if (mine && pv.state == PreviewPlayer.State.Playing && pv.frame != null) 1f else 0f,
        animationSpec = tween(if (mine) 450 else 700),
    )
    val frame = pv.frame
    if (alpha > 0.01f && frame != null) {
        Box(modifier.alpha(alpha).background(Color.Black), contentAlignment = Alignment.TopStart) {
            Image(frame, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
            Box(Modifier.matchParentSize().background(
                Brush.verticalGradient(0.55f to Color.Transparent, 1f to Color(0xB3000000))))
        }
    }
}

private suspend fun previewSource(
    session: Session, c: Cred, item: BItem, series: Boolean,
): Pair<String, Long>? = withContext(Dispatchers.IO) {
    try {
        if (!series) {
            // Resume points under 30 s or within 30 s of the end restart at 0. With no duration
            // the limit is -30 s, so every position falls back to 0. Example: 590 000 ms played of
            // 600 000 ms gives start 0.
            val startMs = (Wco(session).played(c, setOf(item.id))[item.id] ?: 0L)
                .let { if (it < 30_000L || it > (item.durationMs ?: 0L) - 30_000L) 0L else it }
            Xtream.playbackLine(c, item)?.let { it to startMs }
        } else {
            val ep = Wco(session).episodesFor(c, item.id).firstOrNull() ?: return@withContext null
            val url = Xtream.episodeUrl(c, ep.seriesId, ep.id, ep.container) ?: return@withContext null
            // The episode position is used as is, without the 30-second clamp.
            val start = Wco(session).played(c, setOf(ep.id))[ep.id] ?: 0L
            url to start
        }
    } catch (_: Exception) { null }
}
