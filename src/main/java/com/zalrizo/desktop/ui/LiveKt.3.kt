package com.zalrizo.desktop.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.Epg
import com.zalrizo.desktop.data.LiveData
import com.zalrizo.desktop.play.Player

// This file holds part of the Live screen's file-level functions. It covers the
// player click effect, the tracks and copies toggles, the group and channel pickers,
// the search and query handlers, and the channel list rows.

// The player's own click: on a live channel outside fullscreen, with nothing stacked,
// it goes fullscreen.
private fun DisposableEffectScope.playerClickEffect(
    player: Player,
    full: Boolean,
    session: Session,
    onFullNow: State<() -> Unit>,
): DisposableEffectResult {
    // onFullNow is read at click time, so the latest callback runs without registering the handler
    // again.
    val h: () -> Unit = { if (!full && player.isLive && session.stack.isEmpty()) onFullNow.value() }
    player.onVideoClick = h
    // Clears the handler only if it is still this one, so a newer effect that replaced it keeps
    // its own.
    return onDispose { if (player.onVideoClick === h) player.onVideoClick = null }
}

private fun tracks(tracks: MutableState<Boolean>) = tracks.value
private fun tracks(tracks: MutableState<Boolean>, v: Boolean) { tracks.value = v }

private fun copiesOpen(copiesOpen: MutableState<Boolean>) = copiesOpen.value
private fun copiesOpen(copiesOpen: MutableState<Boolean>, v: Boolean) { copiesOpen.value = v }

// A pick applies the group, remembers it and clears the search.
private fun choose(
    session: Session,
    members: MutableState<List<String>>,
    group: MutableState<String>,
    query: MutableState<String>,
    keys: FocusRequester,
    g: String,
    ids: List<String>,
) {
    members.value = ids
    group.value = g
    // A group starting with "f:" is remembered as "*all", never as itself.
    session.prefs.lastGroup = if (g.startsWith("f:")) "*all" else g
    query.value = ""
    // A failed focus request is ignored, so the group still applies.
    runCatching { keys.requestFocus() }
}

@Composable
private fun myCountriesLine(session: Session) {
    // Remembered per session, so the same lambda is kept across recompositions.
    MyCountriesLine(remember(session) { { session.pickingCountries = true } })
}

@Composable
private fun onlyMineLine(session: Session) {
    // The lambda reads onlyMine when clicked, so it flips the current value even though it is
    // remembered.
    OnlyMineLine(session.onlyMine, remember(session) { { session.useOnlyMine(!session.onlyMine) } })
}

@Composable
private fun othersHiddenLine(session: Session) {
    OthersHiddenLine(remember(session) { { session.useOnlyMine(false) } })
}

// The adult group asks first when adult channels aren't shown yet.
private fun onGroupPicked(
    live: LiveData,
    session: Session,
    members: MutableState<List<String>>,
    group: MutableState<String>,
    query: MutableState<String>,
    keys: FocusRequester,
    g: String,
    ids: List<String>,
) {
    // The adult group is chosen only after the ask succeeds, and with an empty member list rather
    // than ids.
    if (g == "*adult" && !live.adultShown) session.askAdult { choose(session, members, group, query, keys, "*adult", emptyList()) }
    else choose(session, members, group, query, keys, g, ids)
}

private fun onChannelPicked(session: Session, player: Player, shown: List<Channel>, c: Channel) {
    play(session, player, shown, c)
}

private fun onFavToggled(session: Session, live: LiveData, c: Channel) {
    toggleRowFav(session, live, c)
}

private fun onCatchupPicked(session: Session, c: Channel, copy: Channel, e: Epg) {
    playCatchup(session, c, copy, e)
}

private fun asked(asked: MutableState<Int>) = asked.value
private fun asked(asked: MutableState<Int>, v: Int) { asked.value = v }

private fun onSearchFocus(searchFocused: MutableState<Boolean>, it: Boolean) {
    searchFocused.value = it
}

// A new query moves the highlight back to the first row.
private fun onQueryChange(query: MutableState<String>, hl: MutableIntState, it: String) {
    query.value = it
    hl.value = 0
}

// The channel rows, keyed by channel id.
private fun LazyListScope.channelItems(
    shown: List<Channel>,
    playingRow: Int?,
    favs: Set<String>,
    live: LiveData,
    searching: Boolean,
    rawNames: Map<String, String>,
    now: Long,
    hl: MutableIntState,
    mode: CatchupView,
    pf: Boolean,
    session: Session,
    player: Player,
    onFull: () -> Unit,
    group: MutableState<String>,
    query: MutableState<String>,
    members: MutableState<List<String>>,
    keys: FocusRequester,
) {
    // Ids must be unique within shown, since Compose lazy lists reject duplicate keys.
    itemsIndexed(shown, key = { _, c -> c.id }) { i, c ->
        channelRow(
            i, c, shown, playingRow, live, favs, searching, rawNames, mode,
            pf, hl, now, group, query, members, keys, player, session, onFull,
        )
    }
}
