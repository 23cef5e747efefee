/*
 * Sets player volume from the pointer's horizontal position while it is dragged across the
 * control.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

import com.zalrizo.desktop.play.Player

internal fun volumeDragHandler(player: Player): PointerInputEventHandler = PointerInputEventHandler {
    // Position over width, scaled to 100: x 150 on a 300-wide control gives volume 50.
    detectHorizontalDragGestures { ch, _ ->
        player.volume = (ch.position.x / size.width * 100).toInt()
    }
}
