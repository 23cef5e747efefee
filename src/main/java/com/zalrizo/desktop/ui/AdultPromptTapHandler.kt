package com.zalrizo.desktop.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** The adult prompt's scrim eats the tap so it never reaches the content behind it. */
private object AdultPromptTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The empty onTap still consumes the tap, which is what stops it reaching the content
        // behind the scrim.
        detectTapGestures(onTap = { })
    }
}
