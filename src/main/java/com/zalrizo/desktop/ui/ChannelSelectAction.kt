/*
 * Builds the selection handler for one filtered channel row: it highlights the row, turns off the
 * catch-up view's key handling, then either jumps to the channel while searching or hands it to
 * liveScreenPick, and finally asks listFocus for focus again.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.LiveData
import com.zalrizo.desktop.play.Player

/** Select a filtered channel: while searching jump to it, otherwise pick it; then refocus the list. */
internal class ChannelSelectAction(
    private val index: Int,
    private val catchupView: CatchupView,
    private val searching: Boolean,
    private val channel: Channel,
    private val scope: LazyItemScope,
    private val highlighted: MutableIntState,
    private val byCategory: Boolean,
    private val live: LiveData?, private val session: Session,
    private val player: Player, private val query: MutableState<String>, private val members: MutableState<List<String>>, private val selectedCategory: MutableState<String>,
            private val listFocus: FocusRequester,
    private val playingRow: Int?,
    private val onFull: () -> Unit,
    private val shown: List<Channel>,
) : () -> Unit {
    override fun invoke() {
                highlighted.intValue = index
                // keys is cleared on every selection, before either branch runs.
                catchupView.keys = false; if (searching) {
                    liveScreenJump(byCategory, live, session, player, query, members, selectedCategory, listFocus, channel)
                } else {
                    // Here the playing-row check and any call to onFull are left to
                    // liveScreenPick, which receives playingRow and onFull.
                    liveScreenPick(playingRow, onFull, session, player, shown, channel)
                }
                // runCatching captures any exception thrown by requestFocus and discards it, so a
                // failed focus request does not escape the handler.
                scope.runCatching { listFocus.requestFocus() }
            }
}
