package com.zalrizo.desktop.data

/** A category-grouped snapshot of the whole series catalogue, with an id index for O(1) lookups. */
class ShowLibrary(
    val groups: List<Category>,
    val items: List<Show>
) {
    // Category name -> indices into [items].
    private val byCat: Map<String, List<Int>> = items.indices.groupBy { items[it].cat }
    /**
     * Capacity of twice the item count leaves headroom so filling the index never triggers a
     * rehash.
     */
    private val byId: HashMap<Int, Int> = HashMap<Int, Int>(items.size * 2).apply {
        // On duplicate ids the later index overwrites, so byId returns the last match while
        // inGroup still lists every copy.
        items.forEachIndexed { i, s -> put(s.id, i) }
    }

    /** Series in [cat], in catalogue order. */
    fun inGroup(cat: String): List<Show> = byCat[cat]?.map { items[it] } ?: emptyList()

    /** Number of series in [cat]. */
    fun count(cat: String): Int = byCat[cat]?.size ?: 0

    /** The series with [id], or null — looked up through the index. */
    fun byId(id: Int): Show? = byId[id]?.let(items::get)
}
