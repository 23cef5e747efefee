/*
 * Returns null for every index, after reading items[index] so an index outside the list still
 * throws.
 */
package com.zalrizo.desktop.ui

class ItemTypeLambda(private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? { items[index]; return null }
}
