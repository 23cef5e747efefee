package com.zalrizo.desktop.data

import java.security.MessageDigest

// Profile colours; the first is the default.
val PROFILE_COLORS = listOf(0xFFFF2B2BL, 0xFF3B82F6L, 0xFFFFB020L, 0xFF10B981L, 0xFFA855F7L, 0xFFF97316L)
const val AVATARS = 5
const val MAX_PROFILES = 5

/**
 * The fixed prefix keeps this hash from matching a plain SHA-256 of the PIN; only 24 of the 64 hex
 * digits are kept.
 */
fun hashPin(pin: String): String = MessageDigest.getInstance("SHA-256").digest("sp4k|$pin".toByteArray())
    .joinToString("") { "%02x".format(it) }.take(24)

/** Skip-intro choices; 0 turns it off. */
val SKIP_INTRO_CHOICES = listOf(0, 60, 90, 120)
