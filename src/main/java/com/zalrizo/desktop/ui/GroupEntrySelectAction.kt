/*
 * Invoking it reports the entry's id to onSelect with an empty id list.
 */
package com.zalrizo.desktop.ui

internal class GroupEntrySelectAction(
    private val onSelect: (String, List<String>) -> Unit,
    private val entry: GroupEntry,
) : () -> Unit {
    override fun invoke() {
        onSelect(entry.id, emptyList())
    }
}
