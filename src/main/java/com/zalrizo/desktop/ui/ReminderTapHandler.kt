package com.zalrizo.desktop.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Taps on the reminder card are taken and do nothing.
internal val reminderTapHandler: PointerInputEventHandler = PointerInputEventHandler {
    // Consuming the tap keeps it from reaching whatever lies under the card.
    detectTapGestures(onTap = { })
}
