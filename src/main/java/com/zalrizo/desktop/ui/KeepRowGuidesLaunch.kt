/*
 * Launches a child coroutine in the receiver scope requesting one channel's guide from EpgNow.
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.keepRowGuidesLaunch(session: Session, c: Channel) {
    launch { EpgNow.want(session, c.id) }
}
