/*
 * Binds a session and tab state so each chosen tab goes, with both, to selectTab.
 */
package com.zalrizo.desktop.ui

import androidx.compose.runtime.MutableState

import com.zalrizo.desktop.Session

internal class ShellGoMenuHandler(
    private val session: Session,
    private val tabState: MutableState<Tab>,
) : (Tab) -> Unit {
    override fun invoke(tab: Tab) = selectTab(session, tabState, tab)
}
