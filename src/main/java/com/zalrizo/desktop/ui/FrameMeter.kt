/*
 * Polls the player's frame counters and logs how much they grew over each interval.
 */
package com.zalrizo.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.zalrizo.desktop.BuildConfig
import com.zalrizo.desktop.Log
import com.zalrizo.desktop.play.Player
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Test builds only: every 5 s, log how many new frames the player dropped / delivered late while the
// same video has stayed playing.
@Composable
internal fun FrameMeterHost(player: Player) {
    if (!BuildConfig.TEST) return
    LaunchedEffect(Unit) {
        // A value of -1 means no baseline yet, and key records which video the baselines belong
        // to.
        var lastDrops = -1L; var lastLate = -1L; var key: String? = null
        while (true) {
            delay(5_000)
            val k = player.playingKey
            // Resetting here makes the next reading only set a baseline, so a delta never spans
            // two videos.
            if (k == null || !player.ready) { lastDrops = -1L; lastLate = -1L; key = null; continue }
            val (drops, late) = withContext(Dispatchers.IO) {
                val d = player.prop("frame-drop-count")?.toLongOrNull()
                // A missing late count counts as 0, but a missing drop count skips the whole
                // reading.
                val l = player.prop("vo-delayed-frame-count")?.toLongOrNull() ?: 0L
                d to l
            }
            if (drops != null) {
                // For example, drops of 12 and then 15 for the same key log "3 dropped".
                if (key == k && lastDrops >= 0) Log.i("frames", "video $k ${player.videoWidth}x${player.videoHeight} ${player.fps} fps: ${drops - lastDrops} dropped, ${late - lastLate} late in 5 s")
                key = k; lastDrops = drops; lastLate = late
            }
        }
    }
}
