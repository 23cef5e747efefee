package com.zalrizo.desktop.ui

/** Country code → (country name, short mark). */
private val COUNTRIES: LinkedHashMap<String, Pair<String, String>> = linkedMapOf()
