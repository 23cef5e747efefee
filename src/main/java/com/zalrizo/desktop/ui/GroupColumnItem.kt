package com.zalrizo.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * A single folder row in the group column's lazy list. The row counts as
 * selected when one of the folder's groups, or the folder itself
 * ("f:" + key), is the current selection.
 */
internal class GroupColumnItem(
    private val items: List<Any>,
    private val selected: String,
    private val counts: Boolean,
    private val live: Boolean,
    private val open: MutableState<String?>,
    private val onSelect: (String, List<String>) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Every element of items is cast to Folder, so any non-Folder entry at this index throws
        // ClassCastException. The list must hold only folders.
        val folder = item as Folder
        // The row counts as selected when a child group's id or the folder's own "f:" key matches.
        val expanded = folder.groups.any { it.id == selected } || "f:${folder.key}" == selected
        // Remembering the lambda keeps the same onClick instance across recompositions until open,
        // folder or onSelect changes.
        val onClick = remember(open, folder, onSelect) { FolderSelectAction(folder, onSelect, open) }
        // The count is hidden in live mode.
        FolderRow(folder, expanded, counts, !live, onClick = onClick)
    }
}
