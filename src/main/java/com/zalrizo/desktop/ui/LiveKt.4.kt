package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.LiveData
import com.zalrizo.desktop.play.Player

@Composable
private fun PictureBox(playing: Channel?, full: Boolean, player: Player, onFull: () -> Unit, m: Modifier) {
    // The border is always 2dp, only transparent when idle, so the inset and layout stay the same
    // when playback starts.
    Box(
        m.clip(RoundedCornerShape(16.dp)).background(Color.Black)
            .border(2.dp, if (playing != null) Pal.red else Color.Transparent, RoundedCornerShape(16.dp))
            .padding(2.dp),
    ) {
        // the video surface is left out while the picture is shown full screen
        if (!full) VideoSurface(player, Modifier.fillMaxSize(), enabled = player.playingKey != null && player.ready && player.error == null)
        // Keyed on player and onFull so a new handler, and with it a restarted tap detector, is
        // built when either changes; otherwise taps would keep calling the old onFull.
        val handler = remember(player, onFull) {
            PointerInputEventHandler {
                // Taps on the hint do nothing; full screen opens only while a channel is playing.
                detectTapGestures(onTap = { if (player.playingKey != null) onFull() })
            }
        }
        // overlay with the hint, the error box or the loading spinner
        Box(Modifier.fillMaxSize().pointerInput(Unit, handler)) {
            // Order matters: the hint wins when nothing plays, an error hides the spinner, and
            // once ready with no error the overlay is empty so the video shows through.
            if (player.playingKey == null) Label("Click a channel to watch it here", Type.md.copy(color = Pal.ink3), Modifier.align(Alignment.Center))
            else if (player.error != null) ErrorBox(player)
            else if (!player.ready) Spinner(Modifier.align(Alignment.Center), 40.dp)
        }
    }
}

private fun ColumnScope.catchupFocus(cview: CatchupView, catchupOpen: MutableState<Boolean>, keys: FocusRequester) {
    liveScreenSetCatchupOpen(catchupOpen, false)
    cview.keys = false
    // give focus back to the key handler
    runCatching { keys.requestFocus() }
}

private fun playShownChannel(session: Session, player: Player, shown: List<Channel>, c: Channel) {
    liveScreenPlay(session, player, shown, c)
}

private fun toggleFavourite(session: Session, live: LiveData, c: Channel) {
    toggleRowFav(session, live, c)
}

private fun openCatchupFor(shown: List<Channel>, hl: MutableIntState, catchupOpen: MutableState<Boolean>, c: Channel) {
    liveScreenOpenCatchup(shown, hl, catchupOpen, c)
}

// Copies pill, shown only when there is more than one copy
@Composable
private fun liveScreenCopiesPill(copies: Int, copiesOpen: MutableState<Boolean>, tracks: MutableState<Boolean>) {
    // Opening the copies panel closes the tracks panel, so at most one is open.
    if (copies > 1) { Pill(trf("Picture · %d copies", copies), "picture", onClick = remember { { liveScreenSetCopiesOpen(copiesOpen, true); liveScreenSetTracks(tracks, false) } }); Spacer(Modifier.width(12.dp)) }
}
