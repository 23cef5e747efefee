/*
 * Wraps a session so that calling it with no arguments calls session.retry().
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.Session

/** Retry the session. */
internal class SessionRetryAction(private val session: Session) : () -> Unit {
    override fun invoke() {
        session.retry()
    }
}
