/*
 * Converts between org.json objects and the sync model types. data() parses an object into
 * SyncData, and dataText() writes a SyncData back to text in the same shape, with maps keyed by
 * id, so data() can read that text again. changes() builds an outgoing body from SyncChanges in a
 * different shape: arrays whose elements carry their own "id". profileFields() fills in profile
 * defaults when parsing, and PROFILE_KEYS limits which profile keys changes() sends.
 */
package com.zalrizo.desktop.data

import org.json.JSONArray
import org.json.JSONObject

object SyncJson {
    /**
     * Null input yields an empty SyncData; a missing section gives an empty map.
     */
    fun data(o: JSONObject?): SyncData {
        if (o == null) return SyncData()
        val sets = HashMap<String, Map<String, SetEv>>()
        val so = o.optJSONObject("sets")
        // Only names in SYNC_SETS are read, so other set names are dropped, and an absent set gets
        // no entry at all.
        for (name in SYNC_SETS) {
            val m = so?.optJSONObject(name) ?: continue
            // Non-object entries are skipped; a missing "on" or "t" becomes false or 0.
            sets[name] = m.keys().asSequence().mapNotNull { id ->
                m.optJSONObject(id)?.let { id to SetEv(it.optBoolean("on"), it.optLong("t")) }
            }.toMap()
        }
        val progress = HashMap<String, SyncProg>()
        o.optJSONObject("progress")?.let { p ->
            for (id in p.keys()) {
                val v = p.optJSONObject(id) ?: continue
                // Missing numbers become 0, missing strings "" and a missing "done" false.
                progress[id] = SyncProg(v.optLong("pos"), v.optLong("dur"), v.optLong("t"), v.optString("kind"), v.optString("title"), v.optString("ep"), v.optBoolean("done"))
            }
        }
        val profiles = HashMap<String, SyncProfile>()
        o.optJSONObject("profiles")?.let { pr ->
            for (id in pr.keys()) {
                val v = pr.optJSONObject(id) ?: continue
                // A deleted profile keeps only its timestamp; its other fields are discarded.
                profiles[id] = if (v.optBoolean("deleted")) SyncProfile(v.optLong("t"), deleted = true)
                else SyncProfile(v.optLong("t"), false, profileFields(v))
            }
        }
        return SyncData(sets, progress, profiles)
    }

    private val PROFILE_KEYS = setOf("name", "color", "kids", "avatar", "locked")
    /**
     * Every key gets a default, so the map always holds all five keys in this order; for example
     * {} gives "Me", PROFILE_COLORS[0], false, 0, false.
     */
    fun profileFields(p: JSONObject): Map<String, Any> = linkedMapOf(
        "name" to p.optString("name", "Me"), "color" to p.optLong("color", PROFILE_COLORS[0]),
        "kids" to p.optBoolean("kids"), "avatar" to p.optInt("avatar"), "locked" to p.optBoolean("locked"),
    )

    /**
     * JSON body for a set of changes. Empty set lists are skipped; profile entries carry
     * only the keys in [PROFILE_KEYS], or just a deleted flag for removed profiles.
     */
    fun changes(c: SyncChanges): JSONObject {
        val sets = JSONObject()
        for ((n, evs) in c.sets) {
            // A set with no events is left out of the body rather than sent as an empty array.
            if (evs.isEmpty()) continue
            val arr = JSONArray()
            for ((id, e) in evs) arr.put(JSONObject().put("id", id).put("on", e.on).put("t", e.t))
            sets.put(n, arr)
        }
        val prog = JSONArray()
        for ((id, p) in c.progress) {
            // pos, dur and t are always sent, while the rest appear only when non-empty or true; a
            // 200-character title is cut to its first 120.
            prog.put(JSONObject().put("id", id).put("pos", p.pos).put("dur", p.dur).put("t", p.t)
                .apply {
                    if (p.kind.isNotEmpty()) put("kind", p.kind)
                    if (p.title.isNotEmpty()) put("title", p.title.take(120))
                    if (p.ep.isNotEmpty()) put("ep", p.ep)
                    if (p.done) put("done", true)
                })
        }
        val profs = JSONArray()
        for ((id, p) in c.profiles) {
            val o = JSONObject().put("id", id).put("t", p.t)
            if (p.deleted) o.put("deleted", true)
            else for ((k, v) in p.fields) if (k in PROFILE_KEYS) o.put(k, v)
            profs.put(o)
        }
        // All three keys are present even when their contents are empty.
        return JSONObject().put("sets", sets).put("progress", prog).put("profiles", profs)
    }

    fun dataText(d: SyncData): String {
        val sets = JSONObject()
        for ((n, m) in d.sets) {
            val o = JSONObject()
            for ((id, e) in m) o.put(id, JSONObject().put("on", e.on).put("t", e.t))
            sets.put(n, o)
        }
        val prog = JSONObject()
        for ((id, p) in d.progress) prog.put(id, JSONObject().put("pos", p.pos).put("dur", p.dur).put("t", p.t).put("kind", p.kind).put("title", p.title).put("ep", p.ep).put("done", p.done))
        val profs = JSONObject()
        for ((id, p) in d.profiles) {
            val o = JSONObject().put("t", p.t).put("deleted", p.deleted)
            // Unlike changes(), this writes every field without filtering.
            for ((k, v) in p.fields) o.put(k, v)
            profs.put(id, o)
        }
        return JSONObject().put("sets", sets).put("progress", prog).put("profiles", profs).toString()
    }
}
