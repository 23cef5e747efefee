/*
 * Holds an EPG programme reminder; its key joins channel and start, e.g. "7@1000".
 */
package com.zalrizo.desktop.data

// ── EPG programme reminders ──
data class Reminder(val channel: Int, val start: Long, val stop: Long, val title: String, val channelName: String, val num: Int = 0) {
    val key get() = "$channel@$start"
}
