package com.zalrizo.desktop.ui

import com.zalrizo.desktop.play.Player

/** Stop a playing non-live title once the film is no longer on top. */
private fun stopIdlePlayer(filmOnTop: Boolean, player: Player) {
    // Live playback and an idle player (null playingKey) are never stopped here.
    if (!filmOnTop && player.playingKey != null && !player.isLive) {
        player.stop()
    }
}
