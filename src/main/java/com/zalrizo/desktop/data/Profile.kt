package com.zalrizo.desktop.data

/** A user profile. [id] "" is the implicit "Me" default. */
data class Profile(val id: String, val name: String, val color: Long, val kids: Boolean, val avatar: Int = 0, val locked: Boolean = false)
