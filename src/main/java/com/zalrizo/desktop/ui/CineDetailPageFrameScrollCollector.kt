/*
 * Collects a boolean scroll flow: each value is copied into NavScroll.scrolled, and every emission
 * hides the HoverCard.
 */
package com.zalrizo.desktop.ui

import kotlinx.coroutines.flow.FlowCollector

internal object CineDetailPageFrameScrollCollector : FlowCollector<Boolean> {
    public override suspend fun emit(value: Boolean) {
        NavScroll.scrolled = value
        HoverCard.hide()
    }
}
