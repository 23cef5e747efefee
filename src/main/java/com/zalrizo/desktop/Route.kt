/*
 * Navigation destinations: movie or show details by numeric id, or playback carrying resume
 * position, a chained next item and subtitle language.
 */
package com.zalrizo.desktop

sealed interface Route {
    data class Movie(val id: Int) : Route
    data class Show(val id: Int) : Route
    data class Play(
        val key: String, val kind: String, val id: String, val title: String,
        val image: String, val ext: String, val resumeMs: Long = 0,
        val showId: Int = 0, val next: Play? = null,
        val subLang: String? = null,
    ) : Route
}
