package com.zalrizo.desktop.data

/**
 * Everything the Channels screen renders.
 */
class LiveData(
    val all: List<Channel>,
    val groups: List<Pair<String, String>>,     // display order
    val byCat: Map<String, List<Channel>>,
    val adult: List<Channel> = emptyList(),
    /** Category ids treated as adult. */
    val adultIds: Set<String> = emptySet(),
    /** The adult toggle: when on, [allows] lets every channel through. */
    val adultShown: Boolean = false,
    val adultOffered: Boolean = false,
    val everything: List<Channel> = all,
    /** Channel families, keyed by channel id. */
    private val families: Map<Int, Family> = emptyMap(),
    val made: Map<String, MadeGroup> = emptyMap(),
    /** Which group a channel shows under, keyed by row id; only exceptions to its own category. */
    private val home: Map<Int, String> = emptyMap(),
    /** Channels with catchup. */
    val catchup: List<Channel> = emptyList(),
    /** Row id → the copy used for catchup. */
    private val catchupCopies: Map<Int, Channel> = emptyMap(),
    /** Groups as the panel shows them. */
    val panel: List<Pair<String, String>> = groups,
) {
    /** The row's catchup copy, or the channel itself if it has an archive. */
    fun catchupOf(c: Channel): Channel? =
        catchupCopies[rowId(c.id)] ?: c.takeIf { it.archive }

    /**
     * Looks the channel up by its row id, so every copy in a family lands in the same group;
     * without an exception it stays in its own category.
     */
    fun groupOf(c: Channel): String = home[rowId(c.id)] ?: c.cat

    /**
     * With the toggle off, a channel is hidden when its category is adult or its name passes
     * isAdult.
     */
    fun allows(c: Channel): Boolean =
        adultShown || (c.cat !in adultIds && !isAdult(c.name))

    /**
     * Null when the id belongs to no family.
     */
    fun family(id: Int): Family? = families[id]

    /** Its row id: the id of the family's first copy, or the id itself outside a family. */
    fun rowId(id: Int): Int = families[id]?.copies?.first()?.id ?: id

    /**
     * Gives the family's first copy, so every copy of a family maps to one row; a channel outside
     * a family is its own row.
     */
    fun rowOf(c: Channel): Channel = families[c.id]?.copies?.first() ?: c

    /** The family's type, "General" when the id has no family. */
    fun kind(id: Int): String = families[id]?.type ?: "General"
}
