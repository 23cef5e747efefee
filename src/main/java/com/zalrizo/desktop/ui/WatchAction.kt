/*
 * Binds one channel to a watch callback so invoking it needs no arguments.
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.Channel

internal class WatchAction(
    private val onWatch: (Channel) -> Unit,
    private val c: Channel,
) : () -> Unit {
    override fun invoke() {
        onWatch(c)
    }
}
