/*
 * Clears player.onVideoClick on dispose only when it still holds this same handler by identity,
 * leaving any handler installed later untouched.
 */
package com.zalrizo.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.zalrizo.desktop.play.Player

class VideoClickDisposable(private val player: Player, private val handler: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
            if (player.onVideoClick === handler) player.onVideoClick = null
        }
}
