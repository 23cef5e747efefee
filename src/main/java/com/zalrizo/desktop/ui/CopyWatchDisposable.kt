/*
 * Effect result whose dispose sets the player's nextCopy back to null.
 */
package com.zalrizo.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.zalrizo.desktop.play.Player

internal class CopyWatchDisposable(private val player: Player) : DisposableEffectResult {
    override fun dispose() {
        player.nextCopy = null
    }
}
