/*
 * Draws one channel row of a lazy list. It takes the channel at the item index and works out its
 * selected, playing and favourite flags, family copies and archive days from LiveData, then passes
 * them to ChannelRow. The three click handlers are built once and cached with remember, keyed on
 * the values they capture, so recompositions with the same inputs reuse the same action objects.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.LiveData
import com.zalrizo.desktop.play.Player

/** The lazy-list item block that draws one channel row of LiveScreen's list. */
internal class LiveScreenItemContent(
    private val items: List<Channel>,
    private val playingRow: Int?,
    private val favs: Set<Int>,
    private val live: LiveData,
    private val searching: Boolean,
    private val rawNames: Map<String, String>,
    private val minute: Long,
    private val hl: MutableIntState,
    private val cview: CatchupView,
    private val byCategory: Boolean,
    private val session: Session,
    private val player: Player,
    private val onFull: () -> Unit,
    private val shown: List<Channel>,
    private val group: MutableState<String>,
    private val query: MutableState<String>,
    private val members: MutableState<List<String>>,
    private val keys: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The lazy list's item count must match items, since an index outside it throws.
        val c = items[index]
        // Reading intValue during composition makes this row recompose whenever the highlight
        // moves.
        val isSel = index == hl.intValue
        // playingRow is matched against the channel id, not the list position.
        val isPlaying = c.id == playingRow
        val isFav = c.id in favs
        val fam = live.family(c.id)
        // The group path is shown only while searching.
        val prov = if (searching) rawNames[c.cat]?.let { liveGroupPath(it) } else null
        val onPlay = remember(
            index,
            cview,
            searching,
            c,
            scope,
            hl,
            byCategory,
            live,
            session,
            player,
            onFull,
            shown,
            playingRow,
        ) { ChannelSelectAction(index, cview, searching, c, scope, hl, byCategory, live, session, player, query, members, group, keys, playingRow, onFull, shown) }
        val onSelect = remember(
            hl,
            index,
            searching,
            byCategory,
            live,
            session,
            player,
            c,
            playingRow,
            shown,
            onFull,
        ) { ChannelPlayAction(index, searching, c, playingRow, onFull, hl, byCategory, live, session, player, query, members, group, keys, shown) }
        val onInfo = remember(session, live, c) { RowFavToggleAction(session, live, c) }
        // The catchup mode applies only in the "*catchup" group outside search, and copies is null
        // when the channel has no family.
        ChannelRow(c, isSel, isPlaying, isFav, prov, fam?.copies, minute, live.catchupOf(c)?.archiveDays, group.value == "*catchup" && !searching, onPlay, onSelect, onInfo)
    }
}
