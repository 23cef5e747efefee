package com.zalrizo.desktop.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

import com.zalrizo.desktop.play.Player

/**
 * The whole-video surface: a tap closes an open pane or else toggles playback and shows the bar,
 * a double-tap toggles fullscreen.
 */
internal fun filmTapHandler(
    onFull: (Boolean) -> Unit,
    full: Boolean,
    player: Player,
    pane: MutableState<Pane>,
    shownAt: MutableLongState,
): PointerInputEventHandler = PointerInputEventHandler {
    // Registering onDoubleTap makes a single tap wait until the double-tap window passes before
    // onTap runs.
    detectTapGestures(
        onDoubleTap = { onFull(!full) },
        onTap = {
            if (pane.value != Pane.None) pane.value = Pane.None
            else { player.toggle(); shownAt.longValue = System.currentTimeMillis() }
        },
    )
}
