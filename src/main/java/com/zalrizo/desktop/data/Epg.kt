/*
 * Holds one timed entry: title, description, start and stop values, an archive flag and start
 * text.
 */
package com.zalrizo.desktop.data

data class Epg(
    val title: String,
    val desc: String,
    val start: Long,
    val stop: Long,
    val archive: Boolean = false,
    val startText: String = "",
)
