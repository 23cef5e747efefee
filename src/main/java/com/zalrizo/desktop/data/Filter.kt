package com.zalrizo.desktop.data

/** What is shown, built from the user's filters. */
data class Filter(
    val hidden: Set<String> = emptySet(),
    val kids: Boolean = false,
    val adult: Boolean = false,
)
