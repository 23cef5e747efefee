package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.SearchEntry
import com.zalrizo.desktop.data.normForSearch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ════════ Channel list (EPG) ════════


/** A channel card in the favourites rail — matches the channel grid look (playing & progress). */
@Composable
private fun FavChannel(session: Session, c: Channel, onClick: () -> Unit) {
    // Keyed by channel id so a reused card never shows another channel's programme.
    val now = remember(c.id) { mutableStateOf<Pair<String, Float>?>(null) }
    LaunchedEffect(c.id) {
        val cred = session.cred ?: return@LaunchedEffect
        val t = System.currentTimeMillis() / 1000
        // A failed fetch yields null, and the card simply shows no programme line.
        val epgs = runCatching { withContext(Dispatchers.IO) { favChannelEpgs(cred, c) } }.getOrNull()
        // The programme airing right now, with how far it has progressed
        val cur = epgs?.firstOrNull { it.start <= t && it.stop > t }
        // Progress is the elapsed share of the slot. The span is floored at 1 so a zero-length
        // programme can't divide by zero. Example: start 1000, stop 4600, t 1900 gives 0.25.
        now.value = cur?.let { it.title to ((t - it.start).toFloat() / (it.stop - it.start).coerceAtLeast(1)) }
    }
    Pressable(onClick) { p ->
        Column(Modifier.width(200.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).comboSurface(p, 16.dp).padding(14.dp)) {
                // A blank icon is passed as null.
                AsyncImage(c.icon.ifBlank { null }, c.name, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
            Column {
                Text("CH ${c.num}", color = if (p.playing) FocusLight else FocusInk, fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text(c.name, color = if (p.fill) FocusInk else SpTheme.palette.ink,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp)
                now.value?.let { (t, progress) ->
                    Text(t, color = if (p.fill) FocusInk.copy(alpha = .85f) else SpTheme.palette.inkDim,
                        maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 11.sp,
                        modifier = Modifier.padding(top = 4.dp))
                    Box(Modifier.padding(top = 6.dp).width(180.dp).height(3.dp).clip(CircleShape).background(SpTheme.palette.line)) {
                        Box(Modifier.fillMaxHeight().fillMaxWidth(progress.coerceIn(0f, 1f)).background(SpTheme.palette.gold))
                    }
                }
            }
        }
    }
}


/** Normalised, offline search over the title index. */
internal fun search(index: List<SearchEntry>, q: String): Map<Char, List<SearchEntry>> {
    val n = normForSearch(q)
    if (n.isEmpty()) return emptyMap()
    // Repeated spaces split into empty strings, which would match every entry.
    val parts = n.split(' ').filter { it.isNotEmpty() }
    val scored = ArrayList<Pair<SearchEntry, Int>>()
    for (e in index) {
        if (parts.all { e.norm.contains(it) }) {
            val words = e.norm.split(' ')
            // Lower tier ranks first: exact, prefix, every word a word prefix, any other match
            val tier = when {
                e.norm == n -> 0
                e.norm.startsWith(n) -> 1
                parts.all { p -> words.any { it.startsWith(p) } } -> 2
                else -> 3
            }
            // Score is tier * 2, plus 1 when there is no image. Imageless entries sort after
            // pictured ones of the same tier but before the next tier: tier 1 without image scores
            // 3, tier 2 with image scores 4.
            scored.add(e to (tier * 2 + if (e.image.isBlank()) 1 else 0))
            // Collection stops after 4001 matches, so later index entries are dropped whatever
            // their tier.
            if (scored.size > 4000) break
        }
    }
    return scored.sortedBy { it.second }.map { it.first }
        .distinctBy { "${it.kind}:${if (it.kind == 'c') it.id else it.norm}" }
        .take(600)
        .groupBy { it.kind }
}
