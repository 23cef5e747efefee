/*
 * Looks up items[index] and returns whatever contentType gives for that item.
 */
package com.zalrizo.desktop.ui

class ItemsContentTypeByIndex3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
