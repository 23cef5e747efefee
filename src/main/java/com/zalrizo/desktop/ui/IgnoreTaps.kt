/*
 * Detects taps with an empty handler, so each tap does nothing.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.ignoreTaps() {
    detectTapGestures(onTap = { })
}
