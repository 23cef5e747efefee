package com.zalrizo.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zalrizo.desktop.Log
import com.zalrizo.desktop.data.BItem

/**
 * Hover state for the pop-out info card: which card it is shown for and whether the
 * pointer is over a card or over the pop-out itself.
 */
object HoverCard {
    /** Card whose pop-out info card is shown (null = hidden). */
    var target: HoverTarget? by mutableStateOf(null)
        /**
         * Only show and hide change the target, so a pop-out never appears without passing through
         * show.
         */
        private set
    /** Item whose pop-out card subtree contains the pointer. */
    var overCard: BItem? by mutableStateOf(null)
    /** True while the pointer is over the pop-out card itself. */
    var overPop: Boolean by mutableStateOf(false)

    /**
     * Replaces any open target, so only one pop-out shows at a time. overCard and overPop are left
     * as they were.
     */
    fun show(t: HoverTarget) {
        target = t
        Log.d("hover", "card opened: ${t.item.title}")
    }

    /** Closes the pop-out right away and clears the over-pop flag. */
    fun hide() { target = null; overPop = false }
}
