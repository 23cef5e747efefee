package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Título seguido de uma fileira horizontal rolável de tiles; nada é desenhado se a lista estiver vazia. */
@Composable
fun CjTiles(title: String, tiles: List<Tile>, onPick: (Tile) -> Unit) {
    // Returning before Column means an empty list also leaves no title or top padding.
    if (tiles.isEmpty()) return
    Column(modifier = Modifier.fillMaxWidth().padding(top = 10.dp), verticalArrangement = Arrangement.Top) {
        // Horizontal padding matches the row's start and end content padding, so the title lines
        // up with the first tile.
        Label(title, CjType.row, Modifier.padding(horizontal = Cj.pad))
        // The same state goes to dragScroll and the LazyRow so both act on one scroll position,
        // which remember keeps across recompositions.
        val listState = rememberLazyListState()
        LazyRow(
            modifier = Modifier.dragScroll(listState, false),
            state = listState,
            contentPadding = PaddingValues(start = Cj.pad, top = 16.dp, end = Cj.pad, bottom = 30.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            items(tiles) { t ->
                CjCard(t.title, t.src, CjType.row, 354.5.dp, 199.dp, false, onClick = { onPick(t) })
            }
        }
    }
}
