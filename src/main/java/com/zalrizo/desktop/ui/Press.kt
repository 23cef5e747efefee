package com.zalrizo.desktop.ui

import androidx.compose.foundation.interaction.MutableInteractionSource

// Interaction state of a focusable item. Lit state = hovered or focused.
 class Press(val source: MutableInteractionSource, val hovered: Boolean, val focused: Boolean) {
    /**
     * Recomputed from hovered and focused on each read, never stored.
     */
    val lit get() = hovered || focused
}
