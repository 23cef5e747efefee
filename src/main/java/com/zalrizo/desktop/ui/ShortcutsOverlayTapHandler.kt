/*
 * Builds a handler that closes the overlay on any tap within its element. Taps on the card are
 * swallowed by the card's own handler and never get here.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Click anywhere to dismiss. */
internal fun shortcutsOverlayTapHandler(onClose: () -> Unit): PointerInputEventHandler = PointerInputEventHandler {
  detectTapGestures { onClose() }
}
