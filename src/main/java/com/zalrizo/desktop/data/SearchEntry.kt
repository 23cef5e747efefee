package com.zalrizo.desktop.data

/** A cross-type search row. */
data class SearchEntry(
    val kind: Char, val id: Int, val norm: String,
    val name: String, val image: String, val sub: String,
)
