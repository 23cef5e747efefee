package com.zalrizo.desktop.data

/** A start-over offer: where to start over, shown text, title and length. */
data class StartOver(
    val startText: String,
    val start: Long,
    val title: String,
    val minutes: Int,
)
