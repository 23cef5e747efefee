package com.zalrizo.desktop.ui

import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import kotlinx.coroutines.coroutineScope

/** Fetches the guides for the given rows concurrently, one coroutine per channel. */
internal suspend fun keepRowGuidesBlock(idx: List<Int>, list: List<Channel>, session: Session) = coroutineScope {
    // Indices outside list are dropped, and coroutineScope returns only after every launched fetch
    // finishes.
    idx.mapNotNull(list::getOrNull).forEach { c -> keepRowGuidesLaunch(session, c) }
}
