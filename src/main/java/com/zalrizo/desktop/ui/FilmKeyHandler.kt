package com.zalrizo.desktop.ui

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent

/**
 * Keys the film plays with: one handler that always forwards to the current value of
 * [filmKeysNow], so the installed handler stays the same while the keys it reads change.
 */
internal fun filmKeyHandler(filmKeysNow: State<(KeyEvent) -> Boolean>): (KeyEvent) -> Boolean =
    { filmKeysNow.value(it) }
