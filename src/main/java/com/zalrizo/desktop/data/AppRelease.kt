/*
 * Immutable release record; data class equality compares all seven fields, notes included.
 */
package com.zalrizo.desktop.data

data class AppRelease(
    val version: String,
    val build: Int,
    val minBuild: Int,
    val url: String,
    val md5: String,
    val size: Long,
    val notes: String,
)
