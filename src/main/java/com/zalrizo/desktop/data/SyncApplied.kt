package com.zalrizo.desktop.data

/** The outcome of applying a sync: the [local] state, whether a lock arrived ([lockedArrived]),
 *  and whether anything [changed]. */
data class SyncApplied(val local: SyncLocal, val lockedArrived: Boolean, val changed: Boolean)
