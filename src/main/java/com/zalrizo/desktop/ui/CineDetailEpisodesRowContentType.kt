/*
 * Content-type lookup for the episodes row: indexes the list, then always returns null.
 */
package com.zalrizo.desktop.ui

class CineDetailEpisodesRowContentType(private val items: List<*>) : Function1<Int, Any?> {
    public override fun invoke(index: Int): Any? {
        this.items[index]
        return null
    }
}
