package com.zalrizo.desktop

import androidx.compose.ui.input.key.KeyEvent

import com.zalrizo.desktop.ui.MenuEsc
import com.zalrizo.desktop.ui.PlayerKeys
import com.zalrizo.desktop.ui.StartIntro

/**
 * Key handler: the menu, then the start intro, then the player keys, if any.
 */
internal object MenuKeyFilter : (KeyEvent) -> Boolean {
    /**
     * Short-circuits in order: once one handler consumes the key, later ones never see it; a
     * missing player handler counts as unhandled.
     */
    override fun invoke(k: KeyEvent) = MenuEsc.onKey(k) || StartIntro.onKey(k) || (PlayerKeys.handler?.invoke(k) ?: false)
}
