package com.zalrizo.desktop.ui

import androidx.compose.runtime.MutableState
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.play.Player

/** Row-click body for channel rows: unless the clicked channel is already playing, remembers
 * the playing channel as previous and starts watching the clicked one. */
internal class WatchChannelIfChanged(
    private val c: Channel,
    private val playing: Channel?,
    private val session: Session,
    private val player: Player,
    private val list: List<Channel>,
    private val prev: MutableState<Channel?>,
) : () -> Unit {
    override operator fun invoke() {
        // Compares by id, not identity, so a different instance of the same channel counts as
        // already playing.
        if (playing == null || c.id != playing.id) {
            // The previous channel is set before playback switches, and may be null when nothing
            // was playing.
            prev.value = playing
            watchChannel(session, player, c, list)
        }
    }
}
