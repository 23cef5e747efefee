package com.zalrizo.desktop.data

/** Immutable snapshot of the parsed catalogue that the Browse tabs read. */
class BrowseData(
    val items: List<BItem>,                      // all parsed items
    val byId: Map<Int, BItem>,                   // id → item
    val byCat: Map<String, List<BItem>>,         // items by category
    val allNewest: List<BItem>,
    val groups: List<BGroup>,
    val newThisWeek: Int,
    val adult: List<BItem> = emptyList(),
    val adultShown: Boolean = false,
    val adultOffered: Boolean = false,
    val families: Map<Int, TitleFamily> = emptyMap(),  // item id → its title family
    val newest: List<BItem> = allNewest,         // defaults to allNewest
) {
    /** The display item for [b]: its family's main entry when it has one, else [b] itself. */
    fun cardOf(b: BItem): BItem = families[b.id]?.main ?: b
}
