/*
 * Invoking this callback marks one programme as the TV guide selection.
 */
package com.zalrizo.desktop.ui

import androidx.compose.runtime.MutableState

import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.Epg

internal class SelectEpgAction(
    private val c: Channel,
    private val e: Epg,
    private val sel: MutableState<Pair<Int, Long>?>,
) : () -> Unit {
    override fun invoke() {
        // The key pairs the channel id with the programme start time.
        setTvGuideSelection(sel, c.id to e.start)
    }
}
