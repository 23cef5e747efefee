package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.data.AppSettings
import com.zalrizo.desktop.play.Player

// Playback screen: pointer handlers that show the controls and adjust the volume on scroll,
// and the on-screen playback controls.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun FilmPlayer(player: Player, settings: AppSettings) {
    var pane by remember { mutableStateOf(Pane.None) }
    // Time of the last pointer move or control use.
    var shownAt by remember { mutableLongStateOf(System.currentTimeMillis()) }

    fun skip(d: Int) {
        // d gives only the direction, so with skipSec 10, d = -1 seeks back 10 seconds and d = 1
        // forward 10.
        player.seekBy(d * settings.skipSec)
        shownAt = System.currentTimeMillis()
    }

    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .onPointerEvent(PointerEventType.Move) { shownAt = System.currentTimeMillis() }
            // scroll over the video adjusts the volume while no pane is open
            .onPointerEvent(PointerEventType.Scroll) { e ->
                val dy = e.changes.firstOrNull()?.scrollDelta?.y ?: 0f
                // A zero vertical delta, such as a purely horizontal scroll, leaves the volume
                // unchanged.
                if (pane == Pane.None && dy != 0f) {
                    // Any nonzero delta counts as one step whatever its size: scrolling up
                    // (negative y) raises the level by 5 and scrolling down lowers it by 5, so
                    // level 40 becomes 45 or 35.
                    player.setVolume(player.level + if (dy < 0f) 5 else -5)
                }
            },
    ) {
        // Drawn first so the later Row of controls stacks above the video inside the Box.
        player.render(Modifier.fillMaxSize())
        Row(
            Modifier.align(Alignment.Center),
            horizontalArrangement = Arrangement.spacedBy(80.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SkipButton(false, settings.skipSec) { skip(-1) }
            Pressable(
                {
                    player.toggle()
                    shownAt = System.currentTimeMillis() // keep the controls visible
                },
            ) { p ->
                Box(
                    Modifier.size(108.dp)
                        .background(
                            if (p.lit) Color(0x40FFFFFF) else Color(0x24FFFFFF),
                            RoundedCornerShape(50),
                        ),
                    contentAlignment = Alignment.Center,
                ) { Icon(if (player.playing) "pause_fill" else "play_fill", 52.dp) }
            }
            SkipButton(true, settings.skipSec) { skip(1) }
        }
    }
}
