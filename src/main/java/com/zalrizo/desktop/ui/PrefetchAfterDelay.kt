package com.zalrizo.desktop.ui

import kotlinx.coroutines.delay

// When the press is lit, waits 150 ms and then fires [prefetch].
internal suspend fun prefetchAfterDelay(press: Press, prefetch: () -> Unit) {
    // Only a lit press prefetches; cancelling this coroutine within 150 ms skips the prefetch.
    if (press.lit) {
        delay(150L)
        prefetch()
    }
}
