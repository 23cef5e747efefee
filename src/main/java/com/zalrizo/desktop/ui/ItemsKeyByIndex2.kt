/*
 * Gives the key for an index by passing items[index] to key.
 */
package com.zalrizo.desktop.ui

class ItemsKeyByIndex2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
