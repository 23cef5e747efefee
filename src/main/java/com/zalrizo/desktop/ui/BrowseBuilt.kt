package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.BItem

// The Browse home's prepared slides, provider and tile lists, item rows, groups and years.
internal class BrowseBuilt(
    val slides: List<Slide>, val providers: List<Tile>, val tiles: List<Tile>,
    val top: List<BItem>, val trend: List<BItem>, val award: List<BItem>, val rated: List<BItem>, val newest: List<BItem>,
    val groups: List<Pair<String, List<BItem>>>, val years: List<Int>,
)
