/*
 * Immutable value record of an id, name, count and block.
 */
package com.zalrizo.desktop.data

/**
 * Equality and hashing cover all four fields, and block defaults to 1 when omitted.
 */
data class BGroup(val id: String, val name: String, val count: Int, val block: Int = 1)
