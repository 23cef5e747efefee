/*
 * Holds synced state: set events by set name then id, plus progress and profiles by id.
 */
package com.zalrizo.desktop.data

data class SyncData(
    val sets: Map<String, Map<String, SetEv>> = mapOf(),
    val progress: Map<String, SyncProg> = mapOf(),
    val profiles: Map<String, SyncProfile> = mapOf(),
)
