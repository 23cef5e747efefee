/*
 * Immutable browse filter: category, year and sort order, each defaulted.
 */
package com.zalrizo.desktop.ui

internal data class Filters(val cat: String = "", val year: Int = 0, val sort: Sort = Sort.Newest)
