/*
 * Key function that yields null for every item, whatever is passed.
 */
package com.zalrizo.desktop.ui

object ItemsDefaultKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
