package com.zalrizo.desktop.data

/**
 * Setting 2 opens the guide, 1 prefers the last channel, any other value falls back to the list.
 */
fun liveOpening(setting: Int, hasLast: Boolean, playing: Boolean): LiveOpening {
    return when (setting) {
        2 -> LiveOpening.Guide
        // Reopening the last channel only applies when nothing is already playing; otherwise the
        // list opens.
        1 -> if (hasLast && !playing) LiveOpening.Last else LiveOpening.List
        else -> LiveOpening.List
    }
}

/** Provider placeholders that mean there is no plot. */
private val NO_STORY = setOf("n/a", "na", "none", "null", "-", "--", ".", "no description", "no description available", "tba", "tbd")

/** A plot worth reading: collapsed to one line, or empty if there is nothing real to say. */
fun storyOf(plot: String): String {
    val line = plot.replace("\\s+".toRegex(), " ").trim()
    if (line.lowercase() in NO_STORY) return ""
    // Lines under three characters, such as "ok", count as no plot.
    if (line.length < 3) return ""
    return line
}
