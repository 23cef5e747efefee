/*
 * Reads items[index] so bad indexes throw, then always answers null.
 */
package com.zalrizo.desktop.ui

private class EpisodeItemType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
