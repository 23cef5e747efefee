package com.zalrizo.desktop.ui

/**
 * Whether the navigation holds the keyboard focus.
 * Plain var, not Compose state.
 */
internal object NavFocus { var has = false }
