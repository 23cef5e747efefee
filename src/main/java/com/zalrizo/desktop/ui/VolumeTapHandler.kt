/*
 * Sets player volume from where a tap lands horizontally, scaled over the control's width.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

import com.zalrizo.desktop.play.Player

internal fun volumeTapHandler(player: Player): PointerInputEventHandler = PointerInputEventHandler {
    // A tap at x 75 on a 300-wide control gives 25.
    detectTapGestures(onTap = { off -> player.volume = (off.x / size.width * 100).toInt() })
}
