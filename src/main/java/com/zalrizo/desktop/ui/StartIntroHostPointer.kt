package com.zalrizo.desktop.ui

import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer handler for the intro: every press calls [StartIntro.skip], and all pointer
 * events are consumed.
 */
suspend fun PointerInputScope.startIntroPointer() {
    // Never returns on its own. It runs until the enclosing pointer-input scope is cancelled.
    awaitPointerEventScope { skipOnPress() }
}
