package com.zalrizo.desktop

import androidx.compose.ui.input.key.KeyEvent

import com.zalrizo.desktop.ui.AppKeys

/**
 * Key handler that forwards to the application-wide key handler.
 */
internal object AppKeyFilter : (KeyEvent) -> Boolean {
    /**
     * Returns whatever the application-wide handler reports, so true means the key was consumed.
     */
    override fun invoke(k: KeyEvent): Boolean = AppKeys.handler(k)
}
