/*
 * Returns null for any argument, ignoring the item entirely.
 */
package com.zalrizo.desktop.ui

object ItemsDefaultKey2 : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? {
        return null
    }
}
