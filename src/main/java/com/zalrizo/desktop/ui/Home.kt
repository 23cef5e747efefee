/*
 * Builds the home screen's top banner. Hero picks a candidate from the first acceptable
 * watch-progress entry and the newest non-adult movie, loads a HeroItem for them in a coroutine,
 * and hands the result to HeroContent. HeroContent stacks the picture, two gradients and a column
 * of notice, tag, title, line, optional progress bar and action buttons. epLength separately turns
 * duration text into a minutes label.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.channelTitle
import com.zalrizo.desktop.data.isAdult
import com.zalrizo.desktop.play.Player
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun Hero(session: Session, onTab: (Tab) -> Unit) {
    // Takes the first progress entry that progressOk accepts, or null when none passes.
    val last = session.progress.firstOrNull { session.progressOk(it) }
    // Filtra o +18 antes de escolher o destaque.
    val newest = remember(session.moviesData) {
        // A category counts as adult by its group name, so items are dropped either by their
        // category id or by their own name. An item with a non-blank image is preferred, and the
        // first remaining item is the fallback.
        session.moviesData?.let { d ->
            val adult = d.groups.filter { isAdult(it.name) }.map { it.id }.toSet()
            d.newest.asSequence().filter { it.cat !in adult && !isAdult(it.name) }
                .let { s -> s.firstOrNull { it.image.isNotBlank() } ?: s.firstOrNull() }
        }
    }
    // Keyed on the same values as the effect, so a new candidate resets the banner to null until
    // its item loads.
    val hero = remember(last?.key, newest?.id) { mutableStateOf<HeroItem?>(null) }
    LaunchedEffect(last?.key, newest?.id) {
        // With no credentials the effect stops and the banner stays null.
        val cred = session.cred ?: return@LaunchedEffect
        // Um vod antigo/removido não pode derrubar o destaque.
        hero.value = runCatching { loadHeroItem(last, session, cred, newest) }.getOrNull()
    }
    val h = hero.value
    // A null item leaves a 90 dp gap instead of the 500 dp banner.
    if (h == null) { Spacer(Modifier.height(90.dp)); return }
    BoxWithConstraints(Modifier.fillMaxWidth().height(500.dp)) {
        HeroContent(h, session)
    }
}

// Aceita "h:mm:ss", "mm:ss" ou só os minutos; vazio quando não há duração.
internal fun epLength(d: String): String {
    val p = d.split(":").mapNotNull { it.trim().toIntOrNull() }
    // Seconds are ignored. With two parts the first is read as minutes, so "42:10" gives 42. With
    // three parts hours are folded in, so "1:05:30" gives 65. An empty string parses to no numbers
    // and yields 0.
    val m = when (p.size) {
        1 -> p[0]
        2 -> p[0]
        3 -> p[0] * 60 + p[1]
        else -> 0
    }
    // Minutes are multiplied by 60000 to pass milliseconds to minutes().
    return if (m > 0) minutes(m * 60000L) else ""
}


@Composable private fun BoxWithConstraintsScope.HeroContent(hero: HeroItem, session: Session) {
    Picture(hero.image, maxWidth, 500.dp, Modifier.matchParentSize(), align = Alignment.TopCenter)
    // The left side is darkened so the text column stays readable over the picture.
    Box(Modifier.matchParentSize().background(
        Brush.horizontalGradient(0f to Pal.bg, 0.32f to Color(0xD907090F), 0.7f to Color(0x3307090F))))
    // The bottom half fades into the page background to blend with the content below.
    Box(Modifier.matchParentSize().background(
        Brush.verticalGradient(0.55f to Color.Transparent, 1f to Pal.bg)))
    Column(Modifier.padding(start = Dim.pad, top = 96.dp).width(680.dp)) {
        session.config?.message?.takeIf { it.isNotBlank() }?.let {
            NoticeLine(it, Modifier.padding(bottom = 14.dp))
        }
        Label(hero.tag, Type.sm.copy(color = Pal.redSoft, fontWeight = FontWeight.ExtraBold, letterSpacing = 3.sp))
        Spacer(Modifier.height(10.dp))
        Label(hero.title, Type.hero.copy(fontSize = 56.sp), lines = 2)
        Spacer(Modifier.height(10.dp))
        Label(hero.line, Type.lg.copy(color = Pal.ink2, fontWeight = FontWeight.SemiBold))
        // A negative progress means there is nothing to resume, so the bar is hidden and the
        // button reads "Play".
        if (hero.progress >= 0f) {
            Spacer(Modifier.height(14.dp))
            Box(Modifier.width(320.dp).height(5.dp).background(Color(0x40FFFFFF), RoundedCornerShape(3.dp))) {
                // The fill is clamped so a zero value still shows a sliver and values above one
                // never overflow the track.
                Box(Modifier.fillMaxWidth(hero.progress.coerceIn(0.02f, 1f)).height(5.dp)
                    .background(Pal.red, RoundedCornerShape(3.dp)))
            }
        }
        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Pill(
                if (hero.progress >= 0f) "Resume" else "Play",
                "play_fill", primary = true,
                onClick = remember(hero, session) {
                    // A non-null p resumes that saved entry; otherwise the movie is played from
                    // its id.
                    if (hero.p != null) { { resume(session, hero.p) } }
                    else { { playMovie(session, hero.id, hero.title, hero.image, hero.ext) } }
                },
            )
            // Episodes open the show page; every other kind opens the movie page.
            if (hero.kind == "episode") {
                Pill("Episodes", "episodes", onClick = remember(session, hero) {
                    { session.open(Route.Show(hero.id)) }
                })
            } else {
                Pill("More info", "info", onClick = remember(session, hero) {
                    { session.open(Route.Movie(hero.id)) }
                })
            }
        }
    }
}
