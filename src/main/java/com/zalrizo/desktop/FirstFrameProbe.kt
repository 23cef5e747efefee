/*
 * Sets the window's minimum size and dark title bar, waits for the first drawn frame, then logs
 * JVM uptime and notifies PatchUpdate; in probe mode it also appends that uptime to a temp file
 * and exits after a pause.
 */
package com.zalrizo.desktop

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import com.zalrizo.desktop.data.PatchUpdate
import java.awt.Dimension
import java.io.File
import java.lang.management.ManagementFactory
import kotlinx.coroutines.delay

suspend fun firstFrameProbe(
    w: FrameWindowScope,
    probe: Boolean,
    app: ApplicationScope,
) {
    w.window.minimumSize = Dimension(1100, 700)
    DarkTitleBar.apply(w.window)
    // suspends until the first frame is drawn
    withFrameNanos { }
    // Milliseconds since the JVM started, so it measures launch to first picture.
    val up = ManagementFactory.getRuntimeMXBean().uptime
    Log.i("app", "first picture $up ms after Java started")
    PatchUpdate.started()
    if (!probe) return
    File(System.getProperty("java.io.tmpdir"), "sp-startup.txt")
        .appendText(up.toString() + System.lineSeparator())
    delay(1500)
    app.exitApplication()
}
