/*
 * Draws one season pill from items[index], selected when index matches st.season.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.data.Episode

@Composable
private fun LazyItemScope.SeasonItem(
    items: List<Pair<String, List<Episode>>>,
    st: EpisodesState,
    r: Route.Play,
    index: Int,
) {
    val se = items[index]
    // Remember keeps one click handler per st, index, se and r across recompositions.
    Pill(trf("Season %s", se.first), sel = index == st.season, onClick = remember(st, index, se, r) { SeasonSelection(st, index, se, r) })
}
