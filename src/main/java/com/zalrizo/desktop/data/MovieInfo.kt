/*
 * Carries one movie's details as read-only fields, all of them text except the numeric id.
 */
package com.zalrizo.desktop.data

/**
 * Equality and copy use every field; released defaults to empty, so callers may omit it.
 */
data class MovieInfo(
    val id: Int,
    val name: String,
    val plot: String,
    val poster: String,
    val backdrop: String,
    val duration: String,
    val genre: String,
    val year: String,
    val trailer: String,
    val cast: String,
    val director: String,
    val ext: String,
    val cat: String,
    val released: String = ""
)
