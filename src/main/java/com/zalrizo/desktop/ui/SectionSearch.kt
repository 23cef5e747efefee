package com.zalrizo.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Shared search state per section: one query for films and one for series, held in
// plain Compose state holders so every screen reading them sees the same values.
internal object SectionSearch {
    var films by mutableStateOf("")
    var series by mutableStateOf("")
    var ask by mutableIntStateOf(0) // counter bumped by callers; readers react to each change
    /**
     * The series flag picks the series query; false picks films.
     */
    fun of(series: Boolean) = if (series) this.series else films
    fun set(series: Boolean, q: String) { if (series) this.series = q else films = q }
    /**
     * The ask counter is left unchanged when the queries are cleared.
     */
    fun clear() { films = ""; series = "" }
}
