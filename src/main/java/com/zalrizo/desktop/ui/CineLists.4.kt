package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.play.Player

@Composable
private fun BoxWithConstraintsScope.myListScreenContent(
    titles: List<TitleItem>,
    list: LazyListState,
    chans: List<Json.JsonObject>,
    onTab: (String) -> Unit,
    s: Session,
    p: Player,
    openWatchLive: () -> Unit,
) {
    val (cols, cellW) = gridOf(maxWidth)
    // Re-chunk when the titles or the column count change, e.g. 10 titles in 4 columns give rows
    // of 4, 4 and 2.
    val titleRows = remember(titles, cols) {
        titles.chunked(cols)
    }

    LazyColumn(
        Modifier.fillMaxSize().dragScroll(list),
        state = list,
    ) {
        item(key = "head") {
            Row(
                modifier = Modifier.padding(start = Cj.pad, top = Cj.navH + 24.dp, end = Cj.pad),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon("bookmark", 30.dp)
                Spacer(Modifier.width(14.dp))
                Label("My List", CjType.page.copy(fontSize = 36.sp, lineHeight = 40.sp))
                Spacer(Modifier.width(14.dp))
                // Singular only for exactly one; zero still reads "0 titles".
                Label(if (titles.size == 1) tr("1 title") else trf("%,d titles", titles.size), CjType.body.copy(color = Cj.t50))
            }
        }

        // Nothing saved at all: only the empty state follows the header.
        if (chans.isEmpty() && titles.isEmpty()) {
            item(key = "empty") { myListEmptyItem(onTab) }
            // This also skips the trailing "end" spacer.
            return@LazyColumn
        }
        if (chans.isNotEmpty()) {
            item(key = "chans") { myListChansItem(chans, s, p, openWatchLive) }
        }
        if (titles.isNotEmpty()) {
            item(key = "titlesHead") {
                Spacer(Modifier.height(14.dp))
                Row(Modifier.padding(start = Cj.pad, end = Cj.pad, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon("film", 16.dp, Cj.t50)
                    Spacer(Modifier.width(6.dp))
                    Label("TITLES", CjType.body.copy(color = Cj.t50))
                }
            }
        }
        // Keys are row indexes, so a row keeps its key when the column count changes even though
        // its titles differ. The list is empty when there are no titles.
        items(titleRows.size, key = { "row$it" }) { rowI ->
            myListRow(titleRows, s, cellW, rowI)
        }
        item(key = "end") { Spacer(Modifier.height(40.dp)) }
    }
    // Declared after the list so it draws on top of it, pinned to the right edge.
    ListBar(list, Modifier.align(Alignment.CenterEnd))
}
