package com.zalrizo.desktop.data

/** One saved playback position. */
data class Progress(
    val key: String, val kind: String, val id: String, val title: String, val image: String,
    val pos: Long, val dur: Long, val ext: String, val at: Long, val showId: Int = 0,
)
