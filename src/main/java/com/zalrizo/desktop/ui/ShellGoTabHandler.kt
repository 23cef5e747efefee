/*
 * Holds a session and tab state and hands every tab it receives, with both, to selectTab.
 */
package com.zalrizo.desktop.ui

import androidx.compose.runtime.MutableState

import com.zalrizo.desktop.Session

internal class ShellGoTabHandler(
    private val session: Session,
    private val tabState: MutableState<Tab>,
) : (Tab) -> Unit {
    override fun invoke(tab: Tab) = selectTab(session, tabState, tab)
}
