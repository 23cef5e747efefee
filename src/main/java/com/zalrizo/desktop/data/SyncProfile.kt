package com.zalrizo.desktop.data

/** Synced profile entry; deleted = tombstone. */
data class SyncProfile(val t: Long, val deleted: Boolean = false, val fields: Map<String, Any> = emptyMap())
