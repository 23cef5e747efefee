package com.zalrizo.desktop.data

/** Where an item sits: its section, its name and its rank. */
data class Spot(val section: String, val name: String, val rank: Int)
