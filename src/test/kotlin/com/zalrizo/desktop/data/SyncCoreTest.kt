/*
 * Tests SyncCore's three-way merge and diff. apply takes the current local state, the snapshot
 * last sent and the remote events. It keeps local edits made since the snapshot and takes the
 * remote side for the rest. changes builds the outgoing events by comparing local state with the
 * agreed base.
 */
package com.zalrizo.desktop.data

import kotlin.test.Test
import kotlin.test.assertEquals

class SyncCoreTest {
    private val fav = "favourites"

    @Test
    fun setMergeKeepsLocalMovesSinceTheSnapshotAndTakesRemoteForTheRest() {
        val now = SyncLocal(sets = mapOf(fav to setOf("main|a", "main|c")))
        val sent = SyncLocal(sets = mapOf(fav to setOf("main|a", "main|b")))
        val remote = SyncData(sets = mapOf(fav to mapOf("main|a" to SetEv(false, 9), "main|b" to SetEv(true, 9),
            "main|c" to SetEv(false, 9), "main|d" to SetEv(true, 9))))
        val out = SyncCore.apply(now, sent, remote, havePin = false)
        // "a" is unchanged locally, so the remote removal wins. "b" was removed locally and "c"
        // added locally, so local wins over the remote for both. "d" is new from the remote, so it
        // is taken.
        assertEquals(setOf("main|c", "main|d"), out.local.sets[fav])
        assertEquals(true, out.changed)
    }

    @Test
    fun progressMergeTakesNewerRemoteUnlessEditedAndDropsRemoteDone() {
        val p = SyncProg(pos = 10, dur = 100, t = 5)
        val now = SyncLocal(progress = mapOf("a" to p, "b" to p, "c" to p.copy(pos = 50, t = 6)))
        val sent = SyncLocal(progress = mapOf("a" to p, "b" to p, "c" to p))
        val remote = SyncData(progress = mapOf("a" to p.copy(pos = 70, t = 9), "b" to p.copy(t = 9, done = true),
            "c" to p.copy(pos = 90, t = 9), "d" to p.copy(pos = 30, t = 9)))
        val out = SyncCore.apply(now, sent, remote, havePin = false).local.progress
        // "a" is untouched locally, so the newer remote 70 wins. The remote marks "b" done, so it
        // is dropped. "c" was edited locally from 10 to 50, so it stays 50. "d" comes in from the
        // remote at 30.
        assertEquals(mapOf("a" to 70L, "c" to 50L, "d" to 30L), out.mapValues { it.value.pos })
    }

    @Test
    fun changesSendOnlyWhatDiffersFromTheAgreedBase() {
        val local = SyncLocal(sets = mapOf(fav to setOf("main|a", "main|c")))
        val base = SyncData(sets = mapOf(fav to mapOf("main|a" to SetEv(true, 1), "main|b" to SetEv(true, 1))))
        val ch = SyncCore.changes(local, base, now = 7, first = false)
        // "c" is missing from the base, so it is sent as added at time 7. "b" is gone locally, so
        // it is sent as removed at 7. "a" matches the base and is not sent.
        assertEquals(listOf("main|c" to SetEv(true, 7), "main|b" to SetEv(false, 7)), ch.sets[fav])
    }
}
