package com.zalrizo.desktop.ui

/** Grupos / países / categorías */
internal data class GroupEntry(
    val id: String, val name: String, val count: Int, val pinned: Boolean = false,
    val icon: String = "", val raw: String = name, val tag: String = "", val kind: String = "",
    val ask: Boolean = false, val section: String = "",
)
