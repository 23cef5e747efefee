/*
 * Compose desktop screens for local search results, an offline notice and a timed resume toast,
 * plus a private type for progress hits. The search view reads the query text and the active tab
 * from caller-owned MutableState objects. It recomputes results only when the query changes and
 * writes the chosen tab back. Posters report taps through onOpen, and the offline card shows the
 * session's cache time and calls logout.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Session

@Composable
fun CineFullSearch(
    session: Session,
    q: MutableState<String>,
    tab: MutableState<Char>,
    onOpen: (SearchEntry?) -> Any?
) {
    // The remember key is the query text, so searchLocal runs again only when the text changes,
    // not when the tab changes. A blank or whitespace-only query gives an empty map, so every tab
    // shows a count of 0 and "No results".
    val res = remember(q.value) {
        if (q.value.isBlank()) emptyMap() else searchLocal(
            session,
            q.value
        )
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 48.dp)) {
        Spacer(Modifier.height(104.dp))
        Label(
            "\"" + q.value + "\"",
            style = Type.headline.copy(color = Color.White, fontSize = 28.sp)
        )
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The three result kinds are keyed by one character each, and any key other than 's'
            // or 'c' is labelled Films. The count comes from the result map or defaults to 0, so
            // three entries under 's' read "Series · 3".
            listOf('m', 's', 'c').forEach { k ->
                Pill(
                    label = (when (k) {
                        's' -> "Series"; 'c' -> "Channels"; else -> "Films"
                    }) + " · " + (res[k]?.size ?: 0),
                    active = tab.value == k,
                    onClick = { tab.value = k }
                )
            }
        }
        Spacer(Modifier.height(22.dp))
        // If the tab holds a key that has no entry in the map, the list falls back to empty and
        // the "No results" label is shown instead of the grid.
        val list = (res[tab.value] ?: emptyList())
        if (list.isEmpty()) Label(
            "No results",
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp)
                .wrapContentSize(Alignment.Center),
            style = Type.caption
        )
        else LazyVerticalGrid(
            GridCells.Adaptive(140.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalArrangement = Arrangement.spacedBy(30.dp)
        ) {
            // Lazy grid item keys must be unique, so entries in one list need distinct ids.
            itemsIndexed(list, key = { _, e -> e.id }) { _, e ->
                Poster(
                    e,
                    modifier = Modifier.width(145.dp),
                    watched = session.inProgress.any { it.id == e.id || (it.type == "series" && it.seriesId == e.id) },
                    onClick = { onOpen(e) })
            }
        }
    }

}

@Composable
fun CineOffline(session: Session) {
    Box(Modifier.fillMaxSize().padding(48.dp), contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .width(460.dp)
                .radius(20).background(Cj.surface)
                .border(1.dp, Cj.line, RoundedCornerShape(20))
                .padding(horizontal = 34.dp, vertical = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon("wifi_off", 34.dp, Cj.t40)
            Spacer(Modifier.height(16.dp))
            Label(
                "You're offline",
                style = TextStyle(Color.White, 22.sp, FontWeight.Bold, jakarta)
            )
            Spacer(Modifier.height(8.dp))
            Label(
                "No cached catalog was found. Connect to this server once and your movies, series and live TV will be kept on this device for offline viewing.",
                modifier = Modifier.fillMaxWidth(),
                style = Type.sm.copy(color = Cj.t40, lineHeight = 20.sp)
            )
            // A null value and an empty string both skip the cache line, so it appears only when a
            // cache time is recorded.
            if (session.offlineCachedAt?.isNotEmpty() == true) {
                Spacer(Modifier.height(14.dp))
                Label(
                    "Cached ${session.offlineCachedAt}",
                    style = CjType.small
                )
            }
            Spacer(Modifier.height(20.dp))
            // Signing out is the only action this card offers.
            PrimaryPill("Sign out", "edit") { session.logout() }
        }
    }

}

@Composable
fun ResumeToast(text: MutableState<String?>, ms: Long) {
    // The effect is keyed on the MutableState holder, not its value. Putting new text into the
    // same holder does not restart the delay, so the text is cleared ms after the effect first
    // launches.
    LaunchedEffect(text) { kotlinx.coroutines.delay(ms); text.value = null }
    Row(
        modifier = Modifier
            .padding(bottom = 28.dp, start = 28.dp)
            .radius(12).background(Cj.s2)
            .border(1.dp, Cj.line, RoundedCornerShape(12))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon("play", 15.dp, Color.White)
        Spacer(Modifier.width(10.dp))
        Label(text.value, Modifier, style = Type.sm.copy(color = Color(0xD9FFFFFF)))
    }
}

/**
 * A progress match is either a film's progress or an episode. An episode carries its series,
 * season number, episode data, target time and played fraction, and every field is nullable.
 */
private sealed class ProgHit {
    data class Movie(val p: Cine.MovieProgress?) : ProgHit()
    data class Episode(
        val s: Cine.Series?,
        val season: Int?,
        val episode: com.zalrizo.desktop.data.Episode?,
        val targetTime: Float?,
        val playedFraction: Float?
    ) :
        ProgHit()
}
