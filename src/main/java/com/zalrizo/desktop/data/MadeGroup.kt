package com.zalrizo.desktop.data

/** One "made" group: its raw category name and its section. */
data class MadeGroup(val raw: String, val section: String)
