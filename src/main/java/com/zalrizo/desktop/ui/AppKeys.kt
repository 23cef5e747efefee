package com.zalrizo.desktop.ui

import androidx.compose.ui.input.key.KeyEvent

/**
 * The single app-wide key handler. Returns true if it consumed the key.
 */
object AppKeys {
    /**
     * With the default handler, no key is consumed until one is installed.
     */
    var handler: (KeyEvent) -> Boolean = NoOpKeyHandler
}
