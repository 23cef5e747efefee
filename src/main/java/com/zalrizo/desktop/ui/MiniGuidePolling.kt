package com.zalrizo.desktop.ui

import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Слегка отложить первый запрос и затем опрашивать сервер в фоне раз в минуту.
 */
suspend fun miniGuidePolling(rows: List<Channel>, session: Session) {
    delay(250)
    while (true) {
        // coroutineScope waits for every channel request, so the next minute's delay starts only
        // after all finish.
        coroutineScope {
            rows.forEach { c -> launch { GuideCache.want(session, c.id) } }
        }
        // One minute between rounds; a failing request ends the loop.
        delay(60_000)
    }
}
