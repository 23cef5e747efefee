package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.play.Player

@Composable
private fun SmallPill(text: String, icon: String, onClick: () -> Unit) {
    Pressable(onClick, scale = false) { _ ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Glyph(icon)
            BasicText(text)
        }
    }
}

@Composable
private fun PreviewBar(session: Session, player: Player, playing: Channel, tracks: Boolean, onTracks: () -> Unit, onGuide: () -> Unit, onFull: () -> Unit) {
    // Switches to the channel d steps away from the one playing.
    fun zap(d: Int) = session.zap(player, playing, d)

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The "next" glyph is mirrored so one icon also serves as "previous", which steps back one
        // channel.
        BarButton("next", mirror = true) { zap(-1) }
        // The icon follows player.playing each time this bar recomposes.
        BarButton(if (player.playing) "pause_fill" else "play_fill", strong = true) { player.toggle() }
        BarButton("next") { zap(1) }
        Spacer(Modifier.width(6.dp))
        Volume(player, Modifier)
        // This weighted spacer takes the leftover width, pushing the guide, subtitle and picture
        // buttons to the right edge.
        Spacer(Modifier.weight(1f))
        BarButton("guide") { onGuide() }
        BarButton("subs", on = tracks) { onTracks() }
        BarButton("picture") { onFull() }
    }
}

@Composable
private fun BarButton(icon: String, mirror: Boolean = false, strong: Boolean = false, on: Boolean = false, onClick: () -> Unit) {
    Pressable(onClick, scale = false) { _ ->
        Glyph(
            icon,
            Modifier.size(if (strong) 28.dp else 22.dp)
                .graphicsLayer { scaleX = if (mirror) -1f else 1f }
                .alpha(if (on) 1f else 0.7f),
        )
    }
}
