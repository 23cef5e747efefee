/*
 * Mirrors each emitted scroll value into NavScroll.scrolled and hides the HoverCard on every
 * emission.
 */
package com.zalrizo.desktop.ui

import kotlinx.coroutines.flow.FlowCollector

internal object CineHomeNavScrollCollector : FlowCollector<Boolean> {
    public override suspend fun emit(value: Boolean) {
        NavScroll.scrolled = value
        HoverCard.hide()
    }
}
