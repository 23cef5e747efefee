/*
 * Immutable value record for one channel, compared and copied field by field.
 */
package com.zalrizo.desktop.data

/**
 * archiveDays falls back to 0 when a caller omits it.
 */
data class Channel(
    val id: Int, val num: Int, val name: String, val logo: String, val cat: String,
    val archive: Boolean, val archiveDays: Int = 0,
)
