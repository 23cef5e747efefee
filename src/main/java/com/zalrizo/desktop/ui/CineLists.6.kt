package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.play.Player

/* ===================================================================== *
 *  MY LIST
 *  - Favourite channels row (first five channels).
 * ===================================================================== */

data class Platform(val name: String, val letter: String, val premium: Boolean, val channels: List<Channel>)
/**
 * An episode may have no channel, so code reading this must handle null.
 */
data class EpisodeApp(val season: Int, val ep: Episode, val showName: String, val channel: Channel?)
data class SeasonSection(val season: Int, val items: List<EpisodeApp>, val total: Int, val newAired: Int)

/** "Favourite channels" block of My List; clicking a channel starts it live and then calls [onWatchLive]. */
@Composable
private fun LazyItemScope.FavouriteChannelsItem(
    chans: List<Channel>,
    session: Session,
    player: Player,
    onWatchLive: () -> Unit
) {
    Column(Modifier.padding(top = 28.dp)) {
        Label(tr("Favourite channels"), CjType.row, Modifier.padding(horizontal = Cj.pad))
        Row(
            Modifier.padding(start = Cj.pad, top = 16.dp, end = Cj.pad),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Shows at most five channels; a shorter list shows all of them, and an empty list
            // leaves only the label.
            chans.take(5).forEach { c ->
                FavChannel(session, c, {
                    // The full list is passed, not just the five shown here.
                    watchChannel(session, player, c, chans)
                    // Called only after watchChannel, so the callback runs once the channel has
                    // been started.
                    onWatchLive()
                })
            }
        }
    }
}

/** Item key for the My List rows. */
private fun myListRowKey(index: Int): Any = "r$index"
