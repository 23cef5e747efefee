package com.zalrizo.desktop.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Consumes taps on the What's-new prompt with a no-op handler.
 */
private object WhatsNewPromptTapHandler : PointerInputEventHandler {
    /**
     * An empty tap handler still consumes taps, so they do not reach views beneath the prompt.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { })
    }
}
