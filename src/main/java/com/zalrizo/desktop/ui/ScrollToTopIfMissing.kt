package com.zalrizo.desktop.ui

import androidx.compose.foundation.lazy.LazyListState
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.data.Episode

// Until the user has moved, snap the list to the top if the playing episode is not in it.
private suspend fun scrollToTopIfMissing(
    st: EpisodesState,
    eps: List<Episode>,
    ls: LazyListState,
    r: Route.Play,
) {
    // Once moved is nonzero this never fires, so user navigation is not overridden.
    if (st.moved == 0 && eps.none { it.id == r.id }) ls.scrollToItem(0)
}
