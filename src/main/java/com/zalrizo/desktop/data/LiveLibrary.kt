package com.zalrizo.desktop.data

/**
 * The Channels screen's model: the [groups] and the full [channels] list,
 * bucketed per category once.
 */
class LiveLibrary(
    val groups: List<Category>,
    val channels: List<Channel>,
) {
    /** catId → ascending indices into [channels]. */
    private val byCat: Map<String, IntArray> =
        channels.withIndex().groupBy({ it.value.cat }, { it.index })
            .mapValues { (_, v) -> v.toIntArray() }

    /** id → index into [channels]. */
    private val byId = HashMap<Int, Int>(channels.size * 2).also { m ->
        channels.forEachIndexed { i, c -> m[c.id] = i }
    }

    /**
     * Channels come back in their order within [channels], since the stored indices ascend; an
     * unknown category gives an empty list.
     */
    fun inGroup(catId: String): List<Channel> =
        byCat[catId]?.map { channels[it] } ?: emptyList()

    /**
     * With duplicate ids, the last channel holding that id wins.
     */
    fun byId(id: Int): Channel? = byId[id]?.let { channels[it] }

    /**
     * Zero for an unknown category.
     */
    fun count(catId: String): Int = byCat[catId]?.size ?: 0
}
