/*
 * Pointer-input handler that listens for taps and calls onFull only while the player has a
 * non-null playingKey, so a tap with no playingKey does nothing.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.zalrizo.desktop.play.Player

internal class PictureBoxTapHandler(
    private val player: Player,
    private val onFull: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { if (player.playingKey != null) onFull() })
    }
}
