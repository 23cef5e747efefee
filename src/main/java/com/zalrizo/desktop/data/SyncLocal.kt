/*
 * Holds local sync state: member ids per set name, progress, profile field maps and finished
 * values.
 */
package com.zalrizo.desktop.data

data class SyncLocal(
    val sets: Map<String, Set<String>> = mapOf(),
    val progress: Map<String, SyncProg> = mapOf(),
    val profiles: Map<String, Map<String, Any>> = mapOf(),
    val finished: Map<String, Long> = mapOf(),
)
