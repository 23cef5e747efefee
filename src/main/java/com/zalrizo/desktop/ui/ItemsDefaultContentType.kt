/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.zalrizo.desktop.ui

object ItemsDefaultContentType : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? {
        return null
    }
}
