package com.zalrizo.desktop.ui

/** One topic of the Help guide. */
internal class Guide(
    val id: String, val cat: Int, val icon: String,
    val title: String, val sub: String,
    val steps: List<Step>, val go: HelpGo, val goLabel: String,
)
