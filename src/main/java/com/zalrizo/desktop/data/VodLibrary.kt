package com.zalrizo.desktop.data

/** Categories plus the movies grouped by their category id. */
class VodLibrary(val groups: List<Category>, val items: List<Movie>) {
    /**
     * Indices are kept per category rather than movies; a category with no movies has no key at
     * all.
     */
    private val byCat = items.indices.groupBy { items[it].cat }
    /** Movie id -> index into items. */
    private val byId = HashMap<Int, Int>(items.size * 2).also { m -> items.forEachIndexed { i, v -> m[v.id] = i } }

    fun inGroup(cat: String): List<Movie> = byCat[cat]?.map { items[it] } ?: emptyList()
    fun count(cat: String): Int = byCat[cat]?.size ?: 0
    fun byId(id: Int): Movie? = byId[id]?.let { items[it] }
}
