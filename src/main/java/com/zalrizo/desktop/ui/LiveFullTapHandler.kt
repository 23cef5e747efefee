package com.zalrizo.desktop.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Pointer handler for the fullscreen area: double-tap leaves fullscreen, single tap marks the
 * OSD as shown and closes an open pane. */
internal fun liveFullTapHandler(
    onLeave: () -> Unit,
    shownAt: MutableLongState,
    pane: MutableState<LPane>,
): PointerInputEventHandler = PointerInputEventHandler {
    // A single tap stamps the time in milliseconds and closes the pane; a double tap only leaves
    // fullscreen.
    detectTapGestures(
        onDoubleTap = { onLeave() },
        onTap = { shownAt.longValue = System.currentTimeMillis(); pane.value = LPane.None },
    )
}
