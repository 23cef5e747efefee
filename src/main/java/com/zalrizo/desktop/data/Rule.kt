package com.zalrizo.desktop.data

/** A compiled category rule. */
private class Rule(val section: String, val name: String, val re: Regex)
