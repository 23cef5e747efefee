package com.zalrizo.desktop.data

/** Local edits drained for push: one upsert list per set kind, plus the drained progress
 *  and profile rows. [isEmpty] when there is nothing to push. */
data class SyncChanges(
    val sets: Map<String, List<Pair<String, SetEv>>> = emptyMap(),
    val progress: List<Pair<String, SyncProg>> = emptyList(),
    val profiles: List<Pair<String, SyncProfile>> = emptyList(),
) {
    /**
     * A kind present with an empty list still counts as nothing to push.
     */
    fun isEmpty(): Boolean = sets.values.all { it.isEmpty() } && progress.isEmpty() && profiles.isEmpty()
}
