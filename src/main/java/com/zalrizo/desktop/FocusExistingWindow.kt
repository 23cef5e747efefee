/*
 * Raises and focuses the window once OneApp.asked is nonzero, restoring it first if minimized.
 */
package com.zalrizo.desktop

import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState

fun focusExistingWindow(
    ws: WindowState,
    w: FrameWindowScope,
) {
    if (OneApp.asked == 0) return
    if (ws.isMinimized) ws.isMinimized = false
    w.window.toFront()
    w.window.requestFocus()
}
