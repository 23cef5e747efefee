/*
 * Pointer-input handler that closes any open pane by setting it to LPane.None on a tap.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Tap handler that closes the open pane. */
internal fun paneTapHandler(pane: MutableState<LPane>): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures(onTap = { pane.value = LPane.None })
}
