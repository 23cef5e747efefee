package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.channelTitle
import com.zalrizo.desktop.data.isAdult
import com.zalrizo.desktop.play.Player
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun Hero(session: Session, onTab: (Tab) -> Unit) {
    val last = session.progress.firstOrNull { session.progressOk(it) }
    // Filtra o +18 antes de escolher o destaque.
    val newest = remember(session.moviesData) {
        session.moviesData?.let { d ->
            val adult = d.groups.filter { isAdult(it.name) }.map { it.id }.toSet()
            d.newest.asSequence().filter { it.gid !in adult && !isSexyItem(it.name) }
                .let { s -> s.firstOrNull { it.image.isNotBlank() } ?: s.firstOrNull() }
        }
    }
    // Keyed on both ids, so the hero resets to null whenever the pick changes.
    val hero = remember(last?.key, newest?.id) { mutableStateOf<HeroItem?>(null) }
    LaunchedEffect(last?.key, newest?.id) {
        val cred = session.cred ?: return@LaunchedEffect
        // Um vod antigo/removido não pode derrubar o destaque.
        hero.value = runCatching { withContext(Dispatchers.IO) {
            // Movies are built from the progress entry alone, without a network call.
            if (last?.section == "movies") {
                val tags = last.subtitle?.split(" · ")?.map { it.replace("★ ", "") }
                    ?.filter { it.isNotBlank() } ?: emptyList()
                HeroItem(last.title, "", tags, "", "", last.image)
            } else {
                // Only the part before ':' is sent as the vod id; with neither entry the hero
                // stays empty.
                val sid = (last?.id ?: newest?.id)?.substringBefore(':') ?: return@withContext null
                val v = Api.vodInfo(cred, sid)
                val tit = last?.title ?: cleanTitle(v.name.ifBlank { newest?.name ?: "" })
                val tags = if (last != null) last.subtitle?.split(" · ")?.map { it.replace("Ep ", "") }
                           ?: emptyList()
                           else v.genre.split(",").map { it.trim() }.filter { it.isNotBlank() }.take(3)
                // Image falls back from the progress image to cover, then backdrop, only when
                // there is progress.
                HeroItem(tit, v.plot.take(200),
                         tags, "", "", last?.image?.ifBlank { v.cover }?.ifBlank { v.backdrop } ?: "")
            }
        } }.getOrNull()
    }
    val h = hero.value
    if (h == null) { Spacer(Modifier.height(90.dp)); return }
    BoxWithConstraints(Modifier.fillMaxWidth().height(500.dp)) {
        heroContent(h, session, this)
    }
}

// Aceita "h:mm:ss", "mm:ss" ou só os minutos; vazio quando não há duração.
private fun epLength(d: String): String {
    val p = d.split(":").mapNotNull { it.trim().toIntOrNull() }
    // Two parts count as mm:ss, so p[0] is minutes; seconds are dropped. Example: "1:25:30" gives
    // 85, shown as "1h 25".
    val m = when (p.size) {
        1 -> p[0]
        2 -> p[0]
        3 -> p[0] * 60 + p[1]
        else -> 0
    }
    return if (m > 0) minutes(m * 60000L) else ""
}


