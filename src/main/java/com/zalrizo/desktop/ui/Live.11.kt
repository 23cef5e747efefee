package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.play.Player
import kotlinx.coroutines.delay

// Auto-hides after a few seconds; shown once per stream when playback is seen struggling
// and another server is available.
@Composable
fun StruggleHint(player: Player, session: Session, modifier: Modifier) {
    val key = player.playingKey
    var shownFor by remember { mutableStateOf<String?>(null) }
    var show by remember { mutableStateOf(false) }
    val struggling = player.struggling
    // Restarts whenever struggling or the stream key changes, cancelling any pending delay, so a
    // recovery or stream change mid-countdown re-evaluates visibility at once.
    LaunchedEffect(struggling, key) {
        // Reads player.struggling live rather than the captured value; skipped when no other
        // server exists.
        if (player.struggling && key != null && shownFor != key && session.otherServer() != null) {
            // Recorded before the delay, so the hint counts as shown for this key even if the
            // countdown is cancelled.
            shownFor = key
            show = true
            delay(8000)
            show = false
        } else if (!player.struggling) show = false
    }
    // The 6-second check reads the clock only when this recomposes, so it does not trigger a
    // redraw by itself.
    if (!show || player.busyScreens > 0 || System.currentTimeMillis() - player.switchedAt < 6000L) return
    Row(
        modifier
            .background(Color(0xE00A0C14), RoundedCornerShape(50))
            .border(1.dp, Color(0x24FFFFFF), RoundedCornerShape(50))
            .padding(horizontal = 18.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon("server", 16.dp)
        Spacer(Modifier.width(10.dp))
        Label(tr("Buffering? Try another server: More › Change server"), Type.md)
    }
}

// Shows the player's current toast, if any.
@Composable
private fun PlaybackToast(player: Player, modifier: Modifier) {
    // Renders nothing while there is no toast.
    val toast = player.toast ?: return
    val toastShape = CornerShape(50.dp)
    Row(
        modifier
            .clip(toastShape)
            .background(C.Surface, toastShape)
            .border(1.dp, C.BorderStrong, toastShape)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon("info", 16.dp, C.AccentLight)
        Spacer(Modifier.width(10.dp))
        Label(toast, Type.md)
    }
}
