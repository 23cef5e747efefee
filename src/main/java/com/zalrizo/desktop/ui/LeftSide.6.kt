package com.zalrizo.desktop.ui

// Language tag -> English display name for regional folders.
private val LANG_NAMES = mapOf(
    "chi" to "Chinese", "zho" to "Chinese", "ita" to "Italy", "spa" to "Spain", "por" to "Portugal",
    "port" to "Portugal", "esp" to "Spain", "en" to "English", "pt" to "Portugal",
    "kor" to "Korea", "arb" to "Arabic", "ara" to "Arabic", "eng" to "English",
    "fra" to "France", "fre" to "France", "deu" to "Germany", "ger" to "Germany",
    "jpn" to "Japan", "rus" to "Russia", "tur" to "Turkey", "pol" to "Poland",
    "nld" to "Netherlands", "dut" to "Netherlands", "swe" to "Sweden", "nor" to "Norway",
)
