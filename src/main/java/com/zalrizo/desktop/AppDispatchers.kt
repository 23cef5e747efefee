package com.zalrizo.desktop

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

// Main dispatcher used by the app; replaceable at runtime.
object AppDispatchers {
    /**
     * Read at each use, so code that captures it before a swap keeps the old dispatcher.
     */
    var main: CoroutineDispatcher = Dispatchers.Main
}
