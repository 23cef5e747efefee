package com.zalrizo.desktop.ui

/** Per-item function that always yields null. */
object SearchItemDefaultKey : (Any?) -> Any? {
    /**
     * Returning null for every item leaves the lazy grid to fall back on its default keys for each
     * entry.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
