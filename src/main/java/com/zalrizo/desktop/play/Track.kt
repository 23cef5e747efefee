package com.zalrizo.desktop.play

/** A selectable audio/subtitle track. */
data class Track(val id: Int, val label: String, val selected: Boolean)
