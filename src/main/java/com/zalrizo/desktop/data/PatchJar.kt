/*
 * Pairs a jar's SHA-256 digest string with its size in bytes.
 */
package com.zalrizo.desktop.data

data class PatchJar(val sha256: String, val size: Long)
