package com.zalrizo.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun refreshServers(session: Session, scope: CoroutineScope) {
    // Re-check the servers every 15 minutes while the scope is active.
    while (scope.isActive) {
        session.checkServers()
        // 15 * 60_000 ms is 900,000 ms; the check runs first, before any wait.
        delay(15 * 60_000)
    }
}
