/*
 * Passes the index and the query state's current text to search.
 */
package com.zalrizo.desktop.ui

import androidx.compose.runtime.MutableState
import com.zalrizo.desktop.data.SearchEntry

internal fun cineSearchIndex(index: List<SearchEntry>, q: MutableState<String>) = search(index, q.value)
