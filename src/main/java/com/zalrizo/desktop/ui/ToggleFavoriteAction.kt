package com.zalrizo.desktop.ui

import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel

/** Row action that toggles the channel's favorite state. */
private class ToggleFavoriteAction(private val session: Session, private val c: Channel) : () -> Unit {
    /**
     * Delegates the toggle to toggleFav with this row's channel.
     */
    override operator fun invoke() = toggleFav(session, c)
}
