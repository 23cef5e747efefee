package com.zalrizo.desktop.ui

// A seasonal theme: its title, the regex a query must match, the optional months it applies in,
// and the latin flag.
internal class Theme(val title: String, val match: Regex, val months: IntRange? = null, val latin: Boolean = true)
