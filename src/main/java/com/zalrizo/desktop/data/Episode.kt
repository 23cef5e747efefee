/*
 * Holds one episode's id, number, title, extension, duration, plot and image as plain values.
 */
package com.zalrizo.desktop.data

data class Episode(
    val id: String,
    val num: Int,
    val title: String,
    val ext: String,
    val duration: String,
    val plot: String,
    val image: String,
)
