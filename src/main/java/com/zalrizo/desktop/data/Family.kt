package com.zalrizo.desktop.data

/** Copies of one channel and the type they share. */
class Family(val copies: List<Channel>, val type: String)
