/*
 * Turns a JSONArray into a Kotlin list, keeping index order.
 */
@file:JvmName("PatchUpdateKt")

package com.zalrizo.desktop.data

import org.json.JSONArray

/**
 * An empty array yields an empty list.
 */
private fun JSONArray.toList(): List<Any> = (0 until length()).map { get(it) }
