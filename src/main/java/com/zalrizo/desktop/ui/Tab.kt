package com.zalrizo.desktop.ui

// Navigation tabs and the labels shown for them.
enum class Tab(val label: String) {
    /**
     * Use label for display. It differs from the name, as with Movies and Favourites.
     */
    Home("Home"), Live("Live TV"), Movies("Films"), Series("Series"),
    Favourites("My List"), Search("Search"), Account("Account"), Settings("Settings"), Help("How to use"),
}
