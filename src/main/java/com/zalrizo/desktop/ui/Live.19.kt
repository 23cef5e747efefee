package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.CopyStats
import com.zalrizo.desktop.data.channelTitle
import com.zalrizo.desktop.data.copyLabel
import com.zalrizo.desktop.play.Player

// The pointer and scroll handlers, the typed channel overlay, the button bar, the channel list
// items and the info panel of the full-screen live view. Members used below that are declared
// elsewhere:
//
// @Composable fun CopiesList(session: Session, player: Player, row: Channel)
// fun watchChannel(session: Session, player: Player, c: Channel, list: List<Channel>)
// @Composable fun Guide(session: Session, c: Channel, rows: Int, remind: Boolean)
// @Composable fun PanelRow(title: String, value: String?, checked: Boolean, onClick: () -> Unit)
// fun toggleFav(session: Session, c: Channel?)
// fun setShownAt(shownAt: MutableLongState, l: Long)
// fun readPane(pane: MutableState<LPane>): LPane
// fun setPane(pane: MutableState<LPane>, next: LPane)
// fun pictureIndex(picture: MutableIntState): Int
// fun setPictureIndex(picture: MutableIntState, i: Int)
// fun readPrev(prev: MutableState<Channel?>): Channel?
// fun setPrev(prev: MutableState<Channel?>, channel: Channel?)
// fun readTyped(typed: MutableState<String>): String

/** Any pointer movement shows the overlay again. */
private fun AwaitPointerEventScope.onPointerMoved(shownAt: MutableLongState, event: PointerEvent) {
    setShownAt(shownAt, System.currentTimeMillis())
}

/** Scrolling with no panel open changes the volume in steps of 5. */
private fun AwaitPointerEventScope.onPointerScrolled(
    player: Player, pane: MutableState<LPane>, shownAt: MutableLongState, e: PointerEvent,
) {
    // Only the first change's vertical delta counts. With no changes it is 0 and nothing happens.
    val dy = e.changes.firstOrNull()?.scrollDelta?.y ?: 0f
    if (readPane(pane) == LPane.None && dy != 0f) {
        // Scrolling up (negative dy) raises the level by 5, and scrolling down lowers it.
        player.setVolume(player.level + if (dy < 0f) 5 else -5)
        setShownAt(shownAt, System.currentTimeMillis())
    }
}

/** The channel number being typed, with the matching channel's title when there is one. */
@Composable
private fun typedChannel(match: Channel?, typed: MutableState<String>) {
    Label(trf("Channel %s", readTyped(typed)), Type.xl.copy(fontSize = 26.sp))
    if (match != null) {
        Spacer(Modifier.width(14.dp))
        Label(channelTitle(match.name), Type.md.copy(color = Pal.ink2))
    }
}

/** Click on the i-th button of the bottom bar. */
private fun onBarButton(i: Int, playing: Channel?, pane: MutableState<LPane>, session: Session) {
    when (i) {
        0 -> setPane(pane, LPane.Channels)
        1 -> setPane(pane, LPane.Guide)
        2 -> toggleFav(session, playing)
        3 -> setPane(pane, LPane.Tracks)
        else -> setPane(pane, LPane.More)
    }
}

private fun LazyListScope.channelItems(
    list: List<Channel>, playing: Channel?, favs: Set<String>,
    session: Session, minute: Long, player: Player,
    prev: MutableState<Channel?>, pane: MutableState<LPane>,
) {
    // Keying by id keeps each row's state when the list reorders. Compose requires these keys to
    // be unique, so a duplicate id in list fails.
    itemsIndexed(list, key = { _, c -> c.id }) { i, c ->
        val past = isPast(c, minute)
        ChannelRow(
            number = i + 1,
            channel = c,
            active = playing?.id == c.id,
            favorite = c.id in favs,
            opacity = if (past) 0.5f else 1f,
            onWatch = { watchChannel(session, player, c, list) },
            onFavorite = { toggleFav(session, c) },
            onGuide = { setPane(pane, LPane.Guide) },
            onLastChannel = { setPrev(prev, playing) },
        )
    }
}

/** Guide for the channel now playing. */
@Composable
private fun guideRow(playing: Channel?, session: Session) {
    if (playing != null) Guide(session, playing, rows = 12, remind = true)
}

/** Copies of the channel now playing. */
@Composable
private fun copiesRow(playing: Channel?, session: Session, player: Player) {
    if (playing != null) CopiesList(session, player, playing)
}

/** The information and controls panel. */
@Composable
private fun infoPanel(
    playing: Channel?, session: Session, player: Player,
    prev: MutableState<Channel?>, pane: MutableState<LPane>,
    picture: MutableIntState,
) {
    val last = readPrev(prev)
    PanelRow("Last channel", last?.let { channelTitle(it.name) } ?: tr("None yet")) {
        // Reads prev again at click time, plays it, then stores the channel that was playing, so
        // pressing this row twice swaps back and forth between two channels.
        readPrev(prev)?.let { watchChannel(session, player, it, LiveNow.list); setPrev(prev, playing) }
        setPane(pane, LPane.None)
    }

    // "N copies" plus the pinned copy, or Automatic.
    val copies = playing?.let { session.liveData?.family(it.id) }?.copies?.size ?: 1
    if (copies > 1) {
        // A pinned id that is not found in session.live also falls back to Automatic.
        val pinned = playing?.let { CopyStats.pin(it.id) }?.let { id ->
            session.live?.byId(id)?.let { tr(copyLabel(it)) }
        } ?: tr("Automatic")
        PanelRow("Picture", "${trf("%d copies", copies)} · $pinned") {
            setPane(pane, LPane.Copies)
        }
    }

    PanelRow("Picture size", tr(PICTURES[pictureIndex(picture)].first)) {
        // Cycles 0, 1, 2 and back to 0, so only the first three PICTURES entries are ever chosen.
        setPictureIndex(picture, (pictureIndex(picture) + 1) % 3)
        // Reads the index after it is set, so the saved setting matches the row shown next.
        session.updateSettings { it.copy(pictureSize = pictureIndex(picture)) }
    }

    // Offers the line's other server, if there is one.
    val other = session.otherServer()
    PanelRow(
        "Change server",
        other?.let {
            trf("In use: %s · try %s",
                tr(session.serverName), tr(it))
        } ?: tr("No other server for this line"),
    ) {
        // The panel stays open when switching fails, so the row can be tried again.
        if (player.tryOtherServer()) setPane(pane, LPane.None)
    }
    PanelRow("Report a problem", tr("About this channel")) { setPane(pane, LPane.Report) }
}
