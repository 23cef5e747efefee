package com.zalrizo.desktop.ui

// Section sort orders with their display labels.
enum class Sort(val label: String) {
    /**
     * Labels are display text only; the declaration order sets the order of the entries.
     */
    Newest("Newest added"),
    Rated("Top rated"),
    Year("Year released"),
    AZ("A-Z"),
}
