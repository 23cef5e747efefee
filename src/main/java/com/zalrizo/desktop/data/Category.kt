package com.zalrizo.desktop.data

/** One provider category (live, movie or series group): its id and its name. */
data class Category(val id: String, val name: String)
