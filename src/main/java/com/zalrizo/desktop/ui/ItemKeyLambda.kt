/*
 * Adapts a key function taking index and item into one taking only the index.
 */
package com.zalrizo.desktop.ui

class ItemKeyLambda(private val key: Function2<Int, Any?, Any>, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
