/*
 * Holds a session and tab state and forwards each HelpGo value, with both, to the top-level helpGo
 * function.
 */
package com.zalrizo.desktop.ui

import androidx.compose.runtime.MutableState

import com.zalrizo.desktop.Session

internal class ShellHelpGoHandler(
    private val session: Session,
    private val tabState: MutableState<Tab>,
) : (HelpGo) -> Unit {
    override fun invoke(helpGo: HelpGo) = helpGo(session, tabState, helpGo)
}
