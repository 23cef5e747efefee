/*
 * Builds zero-terminated native strings for handing to C calls.
 */
package com.zalrizo.desktop.play

import com.sun.jna.Memory

/**
 * The extra byte holds the terminating zero after the text.
 */
internal fun cString(s: String) = Memory(s.toByteArray().size + 1L).apply { setString(0, s) }
