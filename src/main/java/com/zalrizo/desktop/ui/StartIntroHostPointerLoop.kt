package com.zalrizo.desktop.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

/** Eat every pointer event. Skip on any press. */
internal suspend fun AwaitPointerEventScope.skipOnPress() {
    while (true) {
        val e = awaitPointerEvent()
        // Only presses skip. Moves and releases are consumed without effect.
        if (e.type == PointerEventType.Press) {
            com.zalrizo.desktop.ui.StartIntro.skip()
        }
        // Swallow every pointer change, not just the press that triggers the skip.
        for (c in e.changes) c.consume()
    }
}
