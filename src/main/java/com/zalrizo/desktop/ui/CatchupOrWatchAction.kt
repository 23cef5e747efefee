/*
 * Bundles a channel, a catchup channel and a programme into a no-argument callback whose branch is
 * fixed when it is built.
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.Epg

internal class CatchupOrWatchAction(
    private val again: Boolean,
    private val onCatchup: (Channel, Channel, Epg) -> Unit,
    private val c: Channel,
    private val cu: Channel,
    private val e: Epg,
    private val onWatch: (Channel) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // When again is false, cu and e go unused.
        if (again) onCatchup(c, cu, e) else onWatch(c)
    }
}
