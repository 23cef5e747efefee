/*
 * Detailed series record: seasons pairs each String key with its Episode list, year is a String,
 * and the last four fields default to empty.
 */
package com.zalrizo.desktop.data

data class ShowInfo(
    val id: Int,
    val name: String,
    val plot: String,
    val cover: String,
    val backdrop: String,
    val genre: String,
    val year: String,
    val seasons: List<Pair<String, List<Episode>>>,
    val cast: String = "",
    val director: String = "",
    val trailer: String = "",
    val released: String = ""
)
