package com.zalrizo.desktop.data

/** Outcome of a heartbeat: accepted, stopped (with who stopped it), or failed. */
sealed interface BeatAnswer {
    data object Ok : BeatAnswer
    /**
     * by names who stopped the session.
     */
    data class Stop(val by: String) : BeatAnswer
    data object Failed : BeatAnswer
}
