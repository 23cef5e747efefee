package com.zalrizo.desktop.data

/** Pure sync logic: wire ids, three-way set diffs and merges. */
internal object SyncCore {
    /**
     * The default profile is the empty id locally and "main" on the wire; localProfile reverses
     * this.
     */
    fun wireProfile(pid: String) = pid.ifEmpty { "main" }
    fun localProfile(wire: String) = if (wire == "main") "" else wire
    fun wireId(pid: String, item: String) = "${wireProfile(pid)}|$item"

    fun split(wire: String): Pair<String, String>? {
        // A separator at index 0 means an empty profile part and is rejected, as is a missing
        // separator.
        val i = wire.indexOf('|').takeIf { it > 0 } ?: return null
        return localProfile(wire.substring(0, i)) to wire.substring(i + 1)
    }

    /** Three-way diff local-vs-agreed-base into wire ops. [first] = no prior
     *  agreed state: everything we have is ours, lose nothing. [knownProfiles]
     *  are profile ids seen before: one that is gone locally and not yet
     *  deleted in the base gets a tombstone. */
    fun changes(local: SyncLocal, base: SyncData, now: Long, first: Boolean,
                knownProfiles: Set<String> = emptySet()): SyncChanges {
        val sets = SYNC_SETS.associateWith { name ->
            val cur = local.sets[name].orEmpty()
            val prev = base.sets[name].orEmpty()
            if (first) cur.map { it to SetEv(true, now) }
            else cur.filter { prev[it]?.on != true }.map { it to SetEv(true, now) } +
                    prev.filter { (id, e) -> e.on && id !in cur }.map { (id, _) -> id to SetEv(false, now) }
        }
        val progress = (local.progress.filter { (id, p) ->
            val b = if (first) null else base.progress[id]
            // Skip when the base is same-or-newer, unless the base marks the
            // item done at the same t while the local entry is not done.
            b == null || p.t > b.t || b.done && p.t >= b.t && !p.done
        }.map { (id, p) -> id to p } +
                local.finished.filter { (id, t) ->
                    val b = base.progress[id] ?: return@filter true
                    // A finish mark is sent only when it is newer than the base and the base is
                    // not already done; with no base entry it is always sent, even on a non-first
                    // sync.
                    !b.done && t > b.t
                }.map { (id, t) -> id to SyncProg(pos = 0L, dur = 0L, t = t, done = true) })
        val profiles = local.profiles.filter { (id, f) ->
            val b = if (first) null else base.profiles[id]
            b == null || b.deleted || b.fields != f
        }.map { (id, f) -> id to SyncProfile(if (first) 0L else now, deleted = false, fields = f) } +
                knownProfiles.filter { it !in local.profiles && base.profiles[it]?.deleted != true }
                    .map { it to SyncProfile(now, deleted = true) }
        return SyncChanges(sets, progress, profiles)
    }

    /** Merges the remote state into the live local state. [now] is the
     *  current local state; [sent] is the state the changes were computed
     *  from — entries that differ between the two changed locally since then
     *  and keep their local value. */
    fun apply(now: SyncLocal, sent: SyncLocal, remote: SyncData, havePin: Boolean): SyncApplied {
        var changed = false
        val sets = HashMap<String, Set<String>>()
        for (name in SYNC_SETS) {
            val cur = now.sets[name].orEmpty()
            val prev = sent.sets[name].orEmpty()
            val out = LinkedHashSet<String>()
            val remoteSet = remote.sets[name].orEmpty()
            for (id in cur + remoteSet.keys) {
                val r = remoteSet[id]
                val localMoved = (id in cur) != (id in prev)
                // An id the local side added or removed since the snapshot keeps its local
                // membership; otherwise the remote event decides, and ids the remote never
                // mentions stay as they are locally.
                if ((if (r != null && !localMoved) r.on else id in cur)) out.add(id)
            }
            if (out != cur) changed = true
            sets[name] = out
        }
        val prog = LinkedHashMap<String, SyncProg>()
        for ((id, p) in now.progress) {
            val r = remote.progress[id]
            val localMoved = sent.progress[id] != p
            // Remote progress wins only when the local entry is unchanged since the snapshot and
            // strictly newer; a remote done drops the entry from the map, e.g. local t=5, remote
            // t=9 done removes it.
            if (r != null && !localMoved && r.t > p.t) {
                if (r.done) changed = true else { prog[id] = p.copy(pos = r.pos, dur = r.dur, t = r.t); changed = true }
            } else {
                prog[id] = p
            }
        }
        for ((id, r) in remote.progress)
            if (id !in prog && !r.done && id !in now.finished && id !in now.progress) {
                prog[id] = r; changed = true
            }
        val profiles = LinkedHashMap(now.profiles)
        var locked = false
        for ((id, r) in remote.profiles) {
            val local = now.profiles[id]
            // A local add, edit or removal since the snapshot beats any remote profile event,
            // including a remote delete.
            if (local != sent.profiles[id]) continue // edited since snapshot: keep the local edit
            if (r.deleted) {
                if (profiles.remove(id) != null) changed = true
            } else {
                if (local != r.fields) {
                    profiles[id] = r.fields
                    changed = true
                }
                // Raises the lock only when a remote profile becomes locked here and no pin is
                // set, so an already-locked local profile does not trigger it again.
                if (r.fields["locked"] == true && !havePin && local?.get("locked") != true) locked = true
            }
        }
        // Finish marks recorded since the snapshot still have to be sent.
        val localOnly = now.finished.filterKeys { it !in sent.finished }
        return SyncApplied(SyncLocal(sets, prog, profiles, localOnly), locked, changed)
    }
}
