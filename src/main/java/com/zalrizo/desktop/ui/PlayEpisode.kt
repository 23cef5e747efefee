/*
 * Calls onPlay with the state's season read at invocation time and episode e.
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.Episode

private class PlayEpisode(
    private val onPlay: (Int, Episode) -> Unit,
    private val st: EpisodesState,
    private val e: Episode,
) : () -> Unit {
    override fun invoke() = onPlay(st.season, e)
}
