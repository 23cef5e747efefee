package com.zalrizo.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * "How to use" screen state: the open guide page and the selected category.
 */
object HowTo {
    /** Current page: null = landing grid. */
    var guide: String? by mutableStateOf(null)
    /** Landing-grid category index. */
    var cat: Int by mutableIntStateOf(0)
    /**
     * Returns to the landing grid with the first category selected. Both fields are Compose state,
     * so readers recompose.
     */
    fun reset() { guide = null; cat = 0 }
}
