package com.zalrizo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.zalrizo.desktop.play.Player
import com.zalrizo.desktop.ui.Label
import com.zalrizo.desktop.ui.Type
import com.zalrizo.desktop.ui.VideoHost
import com.zalrizo.desktop.ui.VideoSurface
import kotlinx.coroutines.delay

/** Test mode: plays the video given as the first argument in a window.
 *  With `probe <pick>` (default `live:4K`) the pick is resolved through [probeUrl] and played, showing its title. */
fun playerTest(args: Array<String>) = application {
    val player = remember { Player() }
    var name by remember { mutableStateOf("") }
    // The player is released before the application exits, and the lambda is kept so the window
    // gets the same handler each time.
    val close = remember(player, this) { { player.release(); exitApplication() } }
    Window(onCloseRequest = close, title = "ZalriZo test") {
        LaunchedEffect(Unit) {
            // Plays once the window shows: mpv embedded in a canvas that is mapped later takes the
            // canvas's mapping for its own window's, and leaves that unmapped (a black window).
            while (!window.isShowing) delay(50)
            // With no arguments args[0] throws before anything plays.
            val url = if (args[0] == "probe") {
                val (t, u) = probeUrl(args.getOrElse(1) { "live:4K" }); name = t; u
            } else args[0]
            // The second argument picks the play mode even in probe mode, so the default pick
            // "live:4K" is not seen here; "probe" alone plays as "test".
            player.play(if (args.getOrNull(1)?.startsWith("live") == true) "ltest" else "test", url)
            // Polling every 250 ms keeps the size and fps in the label current; the loop ends only
            // when the effect is cancelled as the window leaves.
            while (true) { player.poll(); delay(250) }
        }
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            VideoSurface(player, Modifier.fillMaxSize())
            VideoHost(player)
            Label(
                "$name · ${player.videoWidth}×${player.videoHeight} · ${player.fps} fps",
                Type.md,
                Modifier.align(Alignment.BottomCenter).padding(16.dp),
            )
        }
    }
}
