/*
 * Renders one fullscreen-list row as a ChannelRow: it takes the channel at index from items, marks
 * it playing when its id matches playing, and fills copies and archive days from session.liveData,
 * both null when no live data is loaded. Clicking plays the channel through the player, passing
 * list, hovering clears paneDelegate, and the favorite action toggles the channel in the session.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.play.Player

/**
 * One row of the fullscreen channel list: marks the playing channel and favorites, and shows the
 * channel's copies and catch-up archive days.
 */
class LiveFullItem(
    private val items: List<Channel>,
    private val playing: Channel?,
    private val favs: Set<Int>, private val session: Session,
    private val minute: Long,
    private val player: Player,
    private val list: List<Channel>, private val prevDelegate: MutableState<Any?>,
    private val paneDelegate: MutableState<Any?>,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
                    val c = items[index]
                    val isPlaying = playing != null && c.id == playing.id
                    ChannelRow(c, selected = false, playing = isPlaying, favorite = c.id in favs,
                        copies = session.liveData?.family(c.id)?.copies, minute = minute,
                        archiveDays = session.liveData?.catchupOf(c)?.archiveDays,
                        onPlay = {
                            val prev = prevDelegate.value as? LivePlayKey
                            val key = LivePlayKey(c.id, session.activeProfile)
                            if (prev != key) {
            // prevDelegate keeps the last LivePlayKey of channel id and active profile; a click
            // with an equal key does nothing, so a repeat click does not restart playback, while a
            // profile change does.
            player.play(session.liveUrl(c), c.name, list)
                                prevDelegate.value = key
                            }
                        },
                        onHover = { paneDelegate.value = null },
                        onFav = { session.toggleLiveFavorite(c) })
                }
}
