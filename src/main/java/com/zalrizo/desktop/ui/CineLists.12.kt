package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem

/**
 * Row 3 gets the key "r3".
 */
private fun rowKey(i: Int) = "r$i"

@Composable
private fun LazyItemScope.CineSearchRow(
    rows: List<List<Pair<BItem, Boolean>>>,
    session: Session,
    cellW: Float,
    searchStr: MutableState<String>,
    i: Int,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = Cj.pad, top = 10.dp, end = Cj.pad, bottom = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(Cj.gap),
        verticalAlignment = Alignment.Top,
    ) {
        // i must be a valid index into rows.
        for ((item, isShow) in rows[i]) {
            // Keyed by id and kind together, so a show and a movie sharing an id keep separate
            // composition state.
            key(item.id, isShow) {
                // Saves a non-blank query to the search history before opening the result
                val onCardClick =
                    remember(session, isShow, item) {
                        {
                            // The query is read from the MutableState at click time, so the
                            // remembered lambda sees the latest text without being a remember key.
                            if (searchStr.value.isNotBlank()) session.rememberSearch(searchStr.value)
                            session.open(if (isShow) Route.Show(item.id) else Route.Movie(item.id))
                        }
                    }
                CjCard(
                    session,
                    item,
                    isShow,
                    cellW,
                    onClick = onCardClick,
                )
            }
        }
    }
}
