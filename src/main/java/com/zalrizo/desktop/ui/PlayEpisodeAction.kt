/*
 * Binds one episode to a play callback as a no-argument action.
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.Episode

class PlayEpisodeAction(
    private val onPlay: (Episode) -> Unit,
    private val e: Episode,
) : () -> Unit {
    override fun invoke() {
        onPlay(e)
    }
}
