/*
 * Immutable account record; only daysLeft may be null, and equality compares all nine fields.
 */
package com.zalrizo.desktop.data

data class Account(
    val account: String,
    val plan: String,
    val screens: Int,
    val expires: String,
    val daysLeft: Int?,
    val trial: Boolean,
    val lineNo: Int,
    val line: Line,
    val raw: String,
)
