package com.zalrizo.desktop.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes taps on the audio/quality panel without acting on them. */
internal object TracksPanelTap : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // An empty onTap still consumes the tap, so clicks on the panel never reach what lies
        // beneath.
        detectTapGestures(onTap = {})
    }
}
