/*
 * A no-argument action that calls openHelp with both held tab states and the session, passing the
 * tab states first.
 */
package com.zalrizo.desktop.ui

import androidx.compose.runtime.MutableState

import com.zalrizo.desktop.Session

internal class ShellOpenHelpAction(
    private val tabState: MutableState<Tab>,
    private val helpFromState: MutableState<Tab>,
    private val session: Session,
) : () -> Unit {
    override fun invoke() = openHelp(tabState, helpFromState, session)
}
