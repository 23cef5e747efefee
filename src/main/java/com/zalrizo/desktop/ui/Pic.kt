package com.zalrizo.desktop.ui

/**
 * Pure data: a kind, two rows of option keys, and the key marked in each row.
 */
internal class Pic(
    val kind: String,
    val a: List<String> = emptyList(), val hl: String = "",
    val b: List<String> = emptyList(), val hl2: String = "",
)
