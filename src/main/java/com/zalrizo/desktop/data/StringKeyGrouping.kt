package com.zalrizo.desktop.data

/** Groups strings by their own value. */
class StringKeyGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    /**
     * Each string is its own key, so grouping collects equal strings together.
     */
    override fun keyOf(element: String): String = element
}
