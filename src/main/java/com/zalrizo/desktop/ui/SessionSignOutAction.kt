package com.zalrizo.desktop.ui

import com.zalrizo.desktop.Session

/** Sign out of the session. */
internal class SessionSignOutAction(private val session: Session) : () -> Unit {
    /**
     * Delegates straight to the session; it adds no state of its own.
     */
    override fun invoke() = session.signOut()
}
