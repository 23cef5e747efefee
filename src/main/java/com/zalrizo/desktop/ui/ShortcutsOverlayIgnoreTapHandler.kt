package com.zalrizo.desktop.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** detectTapGestures with no-op body, used purely as a swallow so taps on
 *  the card don't reach the dismissing backdrop. */
internal val ShortcutsOverlayIgnoreTapHandler: PointerInputEventHandler = PointerInputEventHandler {
  // Consuming the tap here keeps it from reaching the backdrop handler, which would close the
  // overlay.
  detectTapGestures { /* swallow */ }
}
