package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.CopyStats
import com.zalrizo.desktop.data.LiveData
import com.zalrizo.desktop.data.bestFirst
import com.zalrizo.desktop.data.copyLabel
import com.zalrizo.desktop.play.Player

/**
 * Which copies back this channel, and which one you pinned. The "Automatic" row clears the
 * pin; each copy row pins that copy.
 */
@Composable
fun CopiesList(session: Session, player: Player, row: Channel) {
    val family = session.liveData?.family(row.id) ?: return
    // Rebuilt only when session.live changes. Without live data the map is empty and rows get no
    // group path.
    val groups = remember(session.live) { session.live?.groups?.associate { it.id to it.name } ?: emptyMap() }
    // A playing key that isn't "l" plus a number gives null, so no copy row is marked as playing.
    val playingId = player.playingKey?.removePrefix("l")?.toIntOrNull()
    // Keyed on row.id, so opening another channel re-reads its pin. pinCopy updates this state.
    val pin = remember(row.id) { mutableStateOf(CopyStats.pin(row.id)) }

    Column(Modifier.verticalScroll(rememberScrollState())) {
        PanelRow(
            "Automatic", tr("The best copy that works here"),
            pin.value == null, onClick = { pinCopy(session, player, row, null, pin) },
        )
        for (alt in bestFirst(family.copies)) {
            val state = when {
                // A copy that is playing shows as playing even if it is also marked dead.
                alt.id == playingId -> " · " + tr("playing")
                CopyStats.dead(alt.id) -> " · " + tr("did not start")
                else -> ""
            }
            PanelRow(
                tr(copyLabel(alt)) + state,
                groups[alt.cat]?.let { liveGroupPath(it) }.orEmpty(),
                checked = pin.value == alt.id,
                onClick = { pinCopy(session, player, row, alt.id, pin) },
            )
        }
    }
}

/**
 * Favourites hold the playlist row ids, the views below want merged channels; this maps the
 * stored favourites to row ids at render time.
 */
private fun favRows(session: Session, live: LiveData): Set<Int> =
    session.favs.map(live::rowId).toHashSet()

/**
 * Toggles every favourite that maps to this channel, or the channel itself when none does,
 * so all copies of a channel are starred or unstarred together.
 */
private fun toggleRowFav(session: Session, live: LiveData, c: Channel) {
    // Every stored favourite that maps to this channel is toggled. When none does, the channel's
    // own id is toggled instead.
    val rows = session.favs.filter { live.rowId(it) == c.id }
    (rows.ifEmpty { listOf(c.id) }).forEach(session::toggleFav)
}

/**
 * Plays one channel out of a visible list, and remembers the list.
 */
fun watchChannel(session: Session, player: Player, c: Channel, list: List<Channel>) {
    // An empty list is replaced by just this channel, so the remembered list always contains what
    // is playing.
    LiveNow.list = list.ifEmpty { listOf(c) }
    watchChannel(session, player, c)
}
