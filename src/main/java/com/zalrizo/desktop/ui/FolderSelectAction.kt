package com.zalrizo.desktop.ui

import androidx.compose.runtime.MutableState

internal class FolderSelectAction(
    private val folder: Folder,
    private val onSelect: (String, List<String>) -> Unit,
    private val openState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The open key is set before onSelect runs, so the callback already sees this folder open.
        openState.value = folder.key
        // Selects the folder together with the ids of all its groups
        onSelect("f:${folder.key}", folder.groups.map { it.id })
    }
}
