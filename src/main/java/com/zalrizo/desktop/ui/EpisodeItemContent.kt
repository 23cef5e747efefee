package com.zalrizo.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Episode

/**
 * Renders one row of the episodes list: the movement highlight, the press dispatch, and the
 * call into [EpisodeLine].
 */
@Composable
internal fun LazyItemScope.EpisodeItemContent(
    index: Int,
    items: List<Any?>,
    still: String,
    session: Session,
    r: Route.Play,
    st: EpisodesState,
    onPlay: (Any?, String) -> Unit,
) {
    // The cast throws if the row at index is not an Episode, so items must hold only episodes
    // here.
    val e = items[index] as Episode
    // Progress is looked up under the id prefixed with "e", while watched status uses the bare id.
    EpisodeLine(
        e = e, still = still, (session.progressOf("e" + e.id)), (session.watchedEps.contains(e.id)),
        current = e.id == r.id, moved = st.moved > 0 && index == st.row,
        onClick = remember(onPlay, st, e) { { onPlay(e.streamId, e.name); st.moved = 0 } },
    )
}
