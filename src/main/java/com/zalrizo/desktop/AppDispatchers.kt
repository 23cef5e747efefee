package com.zalrizo.desktop

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

// Main dispatcher used by the app; replaceable at runtime.
@StabilityInferred(parameters = 0)
object AppDispatchers {
    /**
     * Read at each use, so code that captures it before a swap keeps the old dispatcher.
     */
    var main: CoroutineDispatcher = Dispatchers.Main
}
