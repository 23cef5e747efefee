/*
 * Persists profiles as a JSON array under the Store key "profiles" and derives per-profile storage
 * keys; list and save share field names, so changing one means changing the other.
 */
package com.zalrizo.desktop.data

import org.json.JSONArray
import org.json.JSONObject

object ProfileStore {
    /** Profiles list; always non-empty (seeds the implicit ""/Me profile). */
    fun list(store: Store): List<Profile> = try {
        val a = JSONArray(store.string("profiles") ?: "[]")
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            // A missing avatar falls back to position modulo AVATARS, so the seventh entry gets 1.
            Profile(o.optString("id"), o.optString("name", "Me"), o.optLong("color", PROFILE_COLORS[0]), o.optBoolean("kids"), o.optInt("avatar", i % AVATARS), o.optBoolean("locked"))
        }
    } catch (e: Exception) {
        // Unparsable JSON falls through to the seeded Me profile.
        emptyList()
    }.ifEmpty { listOf(Profile("", "Me", PROFILE_COLORS[0], false, 0, false)) }

    fun save(store: Store, list: List<Profile>) {
        val a = JSONArray().apply { list.forEach { put(JSONObject().put("id", it.id).put("name", it.name).put("color", it.color).put("kids", it.kids).put("avatar", it.avatar).put("locked", it.locked)) } }
        store.putString("profiles", a.toString())
    }

    /** Profile-scoped storage key. The "" profile (Me) stays unprefixed. */
    fun key(pid: String, k: String) = if (pid.isEmpty()) k else "p:$pid:$k"
}
