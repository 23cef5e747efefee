package com.zalrizo.desktop.ui

// A folder drilled into: its grouped entries plus the summed count of all of them.
internal class Folder(val key: String, val title: String, val section: String, val mark: Mark, val groups: List<GroupEntry>) {
    /**
     * Sum of every group's count, fixed when the folder is built.
     */
    val total = groups.sumOf { it.count }
}
