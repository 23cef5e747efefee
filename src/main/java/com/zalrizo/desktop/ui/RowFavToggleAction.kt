/*
 * Wraps toggleRowFav as a no-argument callback, binding the session, live data and channel when
 * the row's action is created.
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.LiveData

/** Per-row action: ★/☆ toggles the channel's favorite. */
internal class RowFavToggleAction(private val session: Session, private val live: LiveData, private val channel: Channel) : () -> Unit {
    override fun invoke() { toggleRowFav(session, live, channel) }
}
