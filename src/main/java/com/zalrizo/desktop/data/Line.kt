package com.zalrizo.desktop.data

/** A provider login: username, password and server. */
data class Line(val username: String, val password: String, val server: String)
