package com.zalrizo.desktop.ui

import com.zalrizo.desktop.Route
import com.zalrizo.desktop.data.Episode

internal class SeasonSelection(
    private val st: EpisodesState,
    private val index: Int,
    private val se: Pair<String, List<Episode>>,
    private val r: Route.Play,
) : () -> Unit {
    override fun invoke() {
        st.season = index
        // Reset on every season change, so row is -1 whenever the playing episode belongs to
        // another season.
        st.row = se.second.indexOfFirst { it.id == r.id } // row of the playing episode in this season, or -1
    }
}
