/*
 * Reads the JSON file once when the object is built and keeps its contents in an in-memory map.
 * Reads use that map under the instance lock. An Editor collects changes, then commit applies them
 * to the map and rewrites the whole file.
 */
package com.zalrizo.desktop

import java.io.File
import org.json.JSONObject

/**
 * Key-value preferences kept in memory and flushed as JSON to [file]
 * on every Editor.apply()/commit().
 */
class SharedPreferences(private val file: File) {
    /**
     * A missing or unparsable file gives an empty map, and the next commit overwrites that file.
     */
    private val map: MutableMap<String, Any> = try {
        if (file.isFile) JSONObject(file.readText()).toMap().toMutableMap() else mutableMapOf()
    } catch (e: Exception) { mutableMapOf() }

    @Synchronized fun getString(k: String, d: String?): String? =
        (map[k] as? String) ?: d

    /**
     * Any stored Number is accepted and narrowed, so a stored 3.7 reads as 3.
     */
    @Synchronized fun getInt(k: String, d: Int): Int =
        (map[k] as? Number)?.toInt() ?: d

    @Synchronized fun getLong(k: String, d: Long): Long =
        (map[k] as? Number)?.toLong() ?: d

    @Synchronized fun getBoolean(k: String, d: Boolean): Boolean =
        (map[k] as? Boolean) ?: d

    @Synchronized fun contains(k: String): Boolean = map.containsKey(k)

    fun edit(): Editor = Editor()

    inner class Editor {
        private val changes = linkedMapOf<String, Any?>()
        private var clear = false

        fun putString(k: String, v: String?) = apply { changes[k] = v }
        fun putInt(k: String, v: Int) = apply { changes[k] = v }
        fun putLong(k: String, v: Long) = apply { changes[k] = v }
        fun putBoolean(k: String, v: Boolean) = apply { changes[k] = v }
        // A null value marks a key for removal, so putString(k, null) also removes k.
        fun remove(k: String) = apply { changes[k] = null }
        fun clear() = apply { clear = true }

        fun apply() { commit() }

        fun commit(): Boolean = synchronized(this@SharedPreferences) {
            // The clear runs before the staged changes, so clear().putInt("a", 1) leaves only "a".
            if (clear) map.clear()
            changes.forEach { (k, v) -> if (v == null) map.remove(k) else map[k] = v }
            // The map is written to a sibling ".part" file first and then renamed over the target.
            // If that rename fails, the target is deleted and the rename is tried once more.
            val tmp = File(file.parentFile, file.name + ".part")
            tmp.writeText(JSONObject(map).toString())
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
            true
        }
    }
}
