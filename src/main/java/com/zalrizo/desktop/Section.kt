/*
 * Top-level sections, each pairing a constant with its display label.
 */
package com.zalrizo.desktop

enum class Section(val label: String) {
    Home("Home"), Live("Live TV"), Movies("Movies"), Series("Series"),
    Search("Search"), Account("Account"), Settings("Settings"),
}
