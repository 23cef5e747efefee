package com.zalrizo.desktop.data

/** A VOD title. */
data class Movie(
    val id: Int,
    val name: String,
    val icon: String,
    val cat: String,
    val rating: Float,
    val added: Long,
    val ext: String,
)
