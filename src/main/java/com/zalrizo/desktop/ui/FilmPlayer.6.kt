package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Episode
import com.zalrizo.desktop.data.Version
import com.zalrizo.desktop.play.Player

/** Timeline whose use marks the controls as just shown. */
@Composable
private fun timelineSlot(player: Player, dur: Long, shownAtState: MutableLongState) {
    // Remembered so Timeline gets the same lambda on every recomposition; the clock is read at
    // each use, not at composition.
    val onUse: () -> Unit = remember { { setShownAt(shownAtState, System.currentTimeMillis()) } }
    Timeline(player, dur, onUse)
}

/** Position readout: elapsed time ("Paused ·" prefix while paused) and, when the duration is
 *  known, the remaining time. */
@Composable
private fun positionLabels(player: Player, pos: Long, dur: Long) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Label(
            (if (!player.playing) tr("Paused") + " · " else "") + hhmm(pos),
            Type.md.copy(color = Pal.ink2), Modifier.weight(1f),
        )
        // A duration of zero or less means it is unknown, so the remaining time is left out. With
        // dur 5400000 and pos 1800000, it shows hhmm(3600000).
        if (dur > 0) {
            Label("−" + hhmm(dur - pos), Type.md.copy(color = Pal.ink2))
        }
    }
}

/** Opens the episodes pane on the current episode's season and row. */
private fun openEpisodes(
    r: Route.Play,
    showState: MutableState<ShowInfo>,
    epState: EpisodesState,
    paneState: MutableState<Pane>,
) {
    val (s, ro) = episodesStart(showState.value, r.id)
    epState.season = s
    epState.row = ro
    epState.moved = 0
    setPane(paneState, Pane.Episodes)
}

/** The user picked a version: save the position, close the pane and replace the route with the
 *  picked movie, resuming at the current position and carrying the subtitle choice. The movie's
 *  icon and extension are used when known, else the current route's. */
private fun onVersionPicked(
    session: Session,
    r: Route.Play,
    player: Player,
    catchup: Boolean,
    paneState: MutableState<Pane>,
    v: Version,
) {
    val movies = session.movies
    val m = movies?.byId(v.item.id)
    // Saves under the current route before it is replaced by the picked version.
    save(catchup, player, r, session)
    setPane(paneState, Pane.None)
    // An empty icon counts as unknown and falls back to the route's image. The same happens for
    // image and ext when session.movies is null.
    val moved = r.copy(
        id = "m" + v.item.id, vid = v.item.id.toString(), image = m?.icon?.ifEmpty { null } ?: r.image,
        ext = m?.ext ?: r.ext, resumeMs = player.position, subLang = carrySub(player, r),
    )
    session.replace(moved)
}

private fun onEpisodePicked(
    paneState: MutableState<Pane>,
    r: Route.Play,
    session: Session,
    showName: String,
    showState: MutableState<ShowInfo>,
    catchup: Boolean,
    player: Player,
    season: Int,
    ep: Episode,
) {
    setPane(paneState, Pane.None)
    playEpisode(r, session, showName, showState, catchup, player, season, ep)
}
