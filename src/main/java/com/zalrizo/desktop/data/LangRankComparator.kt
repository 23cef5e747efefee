package com.zalrizo.desktop.data

/** Orders card indices by the [VodOrder.rank] of their languages. */
class LangRankComparator<T>(
    private val cardLangs: List<Collection<String>>,
    private val langs: List<String>
) : Comparator<Int> {
    /**
     * Arguments are indices into cardLangs and must be in range; lower rank sorts first.
     */
    override fun compare(a: Int, b: Int): Int =
        compareValues(VodOrder.rank(cardLangs[a], langs), VodOrder.rank(cardLangs[b], langs))
}
