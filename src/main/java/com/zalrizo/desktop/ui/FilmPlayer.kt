package com.zalrizo.desktop.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.play.Player

@Composable
private fun SkipButton(forward: Boolean, sec: Int, onClick: () -> Unit) {
    Pressable(onClick) { press -> SkipButtonFace(forward, sec, press) }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun Timeline(player: Player, dur: Long, onUse: () -> Unit) {
    // Fraction of the timeline being dragged to, or -1 while no drag is in progress
    val drag = remember { mutableFloatStateOf(-1f) }
    val hover = remember { mutableFloatStateOf(-1f) }
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(28.dp).onPointerEvent(PointerEventType.Move) { timelineHoverMove(hover, this, it) }
            .onPointerEvent(PointerEventType.Exit) { timelineHoverExit(hover, this, it) }
            .pointerInput(dur) {
                // Keying on dur restarts the handler, so it never seeks with an old duration.
                detectTapGestures(onTap = {
                    if (dur > 0) {
                        // The seek target is the tap's share of the width times the duration. For
                        // example, x=100 on a 400-wide track with dur=120000 seeks to 30000. Taps
                        // are ignored while dur is 0 or less.
                        player.seekTo((it.x / this.size.width * dur).toLong())
                        onUse()
                    }
                })
            }
            .pointerInput(dur) {
                // The seek happens only once, on release. During the drag only the clamped
                // fraction changes, so dragging past either edge gives 0 or 1. A cancelled drag
                // resets to -1 without seeking.
                detectHorizontalDragGestures(
                    onDragStart = { drag.floatValue = (it.x / this.size.width).coerceIn(0f, 1f); onUse() },
                    onDragEnd = { if (dur > 0 && drag.floatValue >= 0f) player.seekTo((drag.floatValue * dur).toLong()); drag.floatValue = -1f },
                    onDragCancel = { drag.floatValue = -1f },
                    onHorizontalDrag = { c, _ -> drag.floatValue = (c.position.x / this.size.width).coerceIn(0f, 1f); onUse() },
                )
            },
    ) { TimelineTrack(dur, player, drag, hover, this) }
}

@Composable
fun Volume(player: Player, modifier: Modifier) {
    KeepLtr { VolumeContent(player, modifier) }
}
