package com.zalrizo.desktop.data

/** One catalogue item. */
data class BItem(
    val id: Int, val name: String, val title: String, val image: String, val cat: String,
    val added: Long, val rating: Float, val year: Int, val genre: String,
)
