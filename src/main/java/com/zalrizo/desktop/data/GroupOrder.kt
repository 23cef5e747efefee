package com.zalrizo.desktop.data

import kotlin.comparisons.compareBy

/** Orders channel groups by place: 4K rises to the very top (8K folds into it). Adult channels stay last.
 *  Every other place follows the user's own picks first, then US, CA, UK, the rest of Europe and everything else. */
object GroupOrder {
    const val TOP = "4K"    // 4K first, 8K folded into it

    /** Marker for the -only catch-all. */
    const val ONLY = "=only"

    /** European places, ranked after US, CA and UK. */
    val EUROPE = setOf("IE", "FR", "ES", "PT", "DE", "AT", "CH", "NL", "BE", "IT", "PL", "GR",
        "CY", "LV", "LT", "SE", "DK", "NO", "FI", "IS", "HU", "RO", "AL", "CZ", "EXYU", "SR", "BH", "MK", "SI", "CG", "BG", "MA", "RU")

    /** These show together as one place. */
    private val TOGETHER = mapOf("8K" to TOP)

    /** Rank of an unpicked place: US, CA, UK, then Europe, then everything else. */
    fun rank(code: String): Int = when {
        code == "US" -> 0
        code == "CA" -> 1
        code == "UK" -> 2
        // US, CA and UK are matched before the set lookup, so they keep their own ranks.
        code in EUROPE -> 3
        else -> 4
    }

    /** The place a group's raw name belongs to; 8K folds into TOP (4K). */
    fun placeOf(rawName: String): String {
        val code = groupCode(rawName)
        // A code with no TOGETHER entry passes through unchanged.
        return TOGETHER[code] ?: code
    }

    /** Whether a place is kept: places without a code, the top place (8K folds into it) and picked places stay. */
    fun keeps(place: String, picks: Collection<String>): Boolean {
        // A place is folded here as well, so passing "8K" is treated like TOP and kept.
        val p = TOGETHER[place] ?: place
        // An empty place means the group has no code; such groups are always kept whatever the
        // picks.
        return p.isEmpty() || p == TOP || p in picks
    }

    /** The plain name a place reads by, for display. */
    fun placeName(place: String): String = NAMES[place] ?: place

    /** Order groups: 4K first, then picked places in pick order, then the others by rank; adult stays last. */
    fun <T> ordered(groups: List<T>, picks: List<String>, name: (T) -> String, adult: (T) -> Boolean = { false }): List<T> {
        // Adult groups are split off before sorting and appended afterwards, so they stay last in
        // their original order whatever their place.
        val (adultPart, rest) = groups.partition(adult)
        // User's own picks come first, in the given pick order; a repeated pick keeps its first position.
        val pickAt = HashMap<String, Int>().apply {
            // putIfAbsent keeps the first index of a repeated pick, so ["US","UK","US"] gives US 0
            // and UK 1.
            picks.forEachIndexed { i, p -> putIfAbsent(p, i) }
        }
        val decorated = rest.withIndex().map { (i, g) ->
            val raw = name(g); val place = placeOf(raw)
            // A null position means the place was not picked, and the group falls back to its
            // rank.
            val pos = pickAt[place]           // null when not picked
            // 4K first (by its own -1 rank); picked places follow; then the rest by rank;
            // the original index breaks the remaining ties.
            val key = if (place == TOP) Triple(-1, 0, i)
                      else Triple(if (pos != null) 0 else 1, pos ?: rank(groupCode(raw)), i)
            key to g
        }
        // Keys compare field by field: the 4K group's -1 puts it ahead of every other group,
        // picked places (0) come before unpicked ones (1), and the second field holds the pick
        // position or the rank. For example, picks ["UK","US"] make UK 0 and US 1, and an unpicked
        // FR gets (1, 3).
        return decorated.sortedWith(compareBy<Pair<Triple<Int, Int, Int>, T>>({ it.first.first }, { it.first.second }, { it.first.third }))
            .map { it.second } + adultPart
    }

    /** The distinct places of the given group names, without 4K and empty codes, ordered by rank and then by first appearance. */
    fun places(names: List<String>): List<String> =
        names.map { placeOf(it) }.filter { it.isNotEmpty() && it != TOP }.distinct()
            .withIndex()
            .sortedWith(compareBy({ rank(it.value) }, { it.index }))
            .map { it.value }

    val NAMES = mapOf(
        "US" to "USA", "UK" to "United Kingdom", "CA" to "Canada", "FR" to "France", "ES" to "Spain",
        "PT" to "Portugal", "DE" to "Germany", "IT" to "Italy", "NL" to "Netherlands", "BE" to "Belgium",
        "IE" to "Ireland", "AU" to "Australia", "BR" to "Brazil", "MX" to "Mexico",
        "LA" to "Latin America", "AR" to "Arabic", "PL" to "Poland", "TR" to "Turkey",
        "SE" to "Sweden", "NO" to "Norway", "DK" to "Denmark", "FI" to "Finland",
        "AT" to "Austria", "GR" to "Greece", "RO" to "Romania", "AL" to "Albania", "AFR" to "Africa",
        "CR" to "Caribbean", "RU" to "Russia", "BO" to "Bolivia", "WT" to "World cricket",
        "HR" to "Horse racing", "TS" to "Tennis", "IS" to "Iceland",
        "JP" to "Japan", "VI" to "Vietnam", "HK" to "Hong Kong", "CH" to "Switzerland and China", "KR" to "South Korea", "MC" to "Radio", "RX" to "Relax",
        "CY" to "Cyprus", "LV" to "Latvia", "HU" to "Hungary", "IL" to "Israel", "NZ" to "New Zealand",
        "MA" to "Malta", "CZ" to "Czechia", "SR" to "Serbia", "BH" to "Bosnia",
        "MK" to "North Macedonia", "SI" to "Slovenia", "CG" to "Montenegro", "BG" to "Bulgaria",
        "KU" to "Kurdish", "IR" to "Iran", "AG" to "Afghanistan", "SU" to "Suriname",
        "TN" to "Taiwan", "PH" to "Philippines", "GE" to "Georgia", "AZ" to "Azerbaijan",
        "UZ" to "Uzbekistan", "AM" to "Armenia", "VE" to "Venezuela", "ID" to "Indonesia",
        "TH" to "Thailand", "KZ" to "Kazakhstan", "LT" to "Lithuania", "ASIA" to "India and South Asia",
        "EXYU" to "Balkans 24/7",
        "4K" to "4K and 8K",
    )
}
