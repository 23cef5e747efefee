package com.zalrizo.desktop.ui

import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.play.Player

/** Action that hands playback on to [next]. */
internal fun playNextAction(
    next: Route.Play,
    session: Session,
    catchup: Boolean,
    player: Player,
    r: Route.Play,
): () -> Unit = {
    playNext(next, session, catchup, player, r)
}
