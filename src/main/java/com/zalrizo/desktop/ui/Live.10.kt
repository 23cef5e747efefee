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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.play.Player
import kotlinx.coroutines.delay

// Shows a short note after the picture was switched to another server and hides it again
// a few seconds later.
@Composable
fun ServerNote(player: Player, modifier: Modifier) {
    var show by remember { mutableStateOf(false) }
    // React per occurrence (timestamp), so a re-switch re-shows (state Int/Bool alone won't signal).
    LaunchedEffect(player.switchedAt) {
        // A switchedAt of 0 means no switch yet. The 3-second window stops an older switch from
        // showing again when this note re-enters composition with show reset to false.
        if (player.switchedAt > 0 && System.currentTimeMillis() - player.switchedAt < 3000) {
            // A new switchedAt cancels this effect mid-delay and starts a fresh one, so each
            // switch gets its own full 6 seconds.
            show = true; delay(6000); show = false
        }
    }
    // The timer keeps running while other screens are open, so a note whose 6 seconds pass behind
    // them never appears.
    if (!show || player.busyScreens > 0) return
    val server = player.switchedTo ?: return
    val text = if (player.switchedByViewer)
        trf("Switched to the %s server", tr(server))
    else
        trf("Picture froze · switched to the %s server", tr(server))
    Row(
        modifier
            .background(Color(0xE00A0C14), RoundedCornerShape(50))
            .border(1.dp, Color(0x24FFFFFF), RoundedCornerShape(50))
            .padding(horizontal = 18.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon("server", 16.dp)
        Spacer(Modifier.width(10.dp))
        Label(text, Type.md)
        Spacer(Modifier.width(8.dp))
        Label("✓", Type.md.copy(color = Pal.green))
    }
}
