/*
 * One series' catalogue entry, which ShowLibrary groups by cat and looks up by id.
 */
package com.zalrizo.desktop.data

data class Show(
    val id: Int,
    val name: String,
    val cover: String,
    val cat: String,
    val rating: Float,
    val modified: Long,
    val genre: String,
    val year: Int
)
