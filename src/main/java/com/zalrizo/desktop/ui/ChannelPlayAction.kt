/*
 * Builds the click handler for one channel row: it records the row index as highlighted, then
 * either jumps to the channel through liveScreenJump while a search is active or starts it through
 * liveScreenPlay with the shown list, and calls onFull in every case.
 */
package com.zalrizo.desktop.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.LiveData
import com.zalrizo.desktop.play.Player

/** Open a channel: while searching jump to it, otherwise play it unless it is already playing; then go fullscreen. */
internal class ChannelPlayAction(
    private val index: Int,
    private val searching: Boolean,
            private val channel: Channel,
    private val playingRow: Int?,
    private val onFull: () -> Unit,
    private val highlighted: MutableIntState,
    private val byCategory: Boolean,
    private val live: LiveData?, private val session: Session,
    private val player: Player, private val query: MutableState<String>, private val members: MutableState<List<String>>, private val selectedCategory: MutableState<String>,
            private val listFocus: FocusRequester,
    private val shown: List<Channel>,
) : () -> Unit {
    override fun invoke() {
                highlighted.intValue = index
                if (searching) {
                    liveScreenJump(byCategory, live, session, player, query, members, selectedCategory, listFocus, channel)
                } else if (playingRow == null || channel.id != playingRow) {
                    // Playback starts only when playingRow is null or differs from the channel's
                    // id, so a channel whose id equals playingRow goes straight to onFull without
                    // being started again.
                    liveScreenPlay(session, player, shown, channel)
                }
                onFull()
            }
}
