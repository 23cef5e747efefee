/*
 * Holds a desktop patch manifest and converts it to and from JSON. parse reads the text, checks it
 * and builds the data class; toJson writes the same fields back out. The jar names and hashes are
 * checked during parsing, so a manifest that parses has a hash entry for every classpath jar.
 */
package com.zalrizo.desktop.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parsed index of a desktop patch: version info, the classpath jars with their
 * hashes, the cfg, the runtime/resources hashes and an optional full installer.
 */
data class PatchManifest(
    val build: Int,
    val version: String,
    val minBuild: Int,
    val notes: String,
    val classpath: List<String>,
    val jars: Map<String, PatchJar>,
    val cfg: String,
    val runtimeHash: String,
    val resourcesHash: String,
    // Optional full installer download; empty / 0 when absent.
    val fullInstaller: String = "",
    val fullInstallerMd5: String = "",
    val fullInstallerSize: Long = 0,
) {
    fun toJson(): String {
        val j = JSONObject()
            .put("build", build)
            .put("version", version)
            .put("minBuild", minBuild)
            .put("notes", notes)
            .put("classpath", JSONArray(classpath))
        val jarsJ = JSONObject()
        // Jar entries are added to the JSON object in ascending name order, whatever order the map
        // iterates in.
        jars.toSortedMap().forEach { (name, jar) ->
            jarsJ.put(name, JSONObject().put("sha256", jar.sha256).put("size", jar.size))
        }
        j.put("jars", jarsJ)
        j.put("cfg", cfg)
        j.put("runtimeHash", runtimeHash)
        j.put("resourcesHash", resourcesHash)
        j.put("fullInstaller", fullInstaller)
        j.put("fullInstallerMd5", fullInstallerMd5)
        j.put("fullInstallerSize", fullInstallerSize)
        // Indents one space per nesting level.
        return j.toString(1)
    }

    companion object {
        fun parse(text: String): PatchManifest {
            val j = JSONObject(text)
            // A missing or non-array classpath throws a JSONException rather than yielding an
            // empty list.
            val cp = j.getJSONArray("classpath").let { a -> List(a.length()) { a.getString(it) } }
            val jarsJ = j.getJSONObject("jars")
            val jars = jarsJ.keySet().associateWith { name ->
                val o = jarsJ.getJSONObject(name)
                // Hashes are lowercased on read, and a jar entry without sha256 or size throws.
                PatchJar(o.getString("sha256").lowercase(), o.getLong("size"))
            }
            require(j.getInt("build") > 0) { "no build" }
            require(cp.isNotEmpty()) { "no classpath" }
            (cp + jars.keys).forEach { require(PatchFiles.safeName(it)) { "bad jar name $it" } }
            // Jars not on the classpath are allowed, but each classpath entry needs one; classpath
            // [a.jar, b.jar] with only a.jar hashed fails with "no hash for b.jar".
            cp.forEach { require(it in jars) { "no hash for $it" } }
            // runtimeHash and resourcesHash are required, while the other optional fields default
            // to an empty string or 0.
            return PatchManifest(
                build = j.getInt("build"),
                version = j.optString("version"),
                minBuild = j.optInt("minBuild", 0),
                notes = j.optString("notes"),
                classpath = cp,
                jars = jars,
                cfg = j.optString("cfg"),
                runtimeHash = j.getString("runtimeHash"),
                resourcesHash = j.getString("resourcesHash"),
                fullInstaller = j.optString("fullInstaller"),
                fullInstallerMd5 = j.optString("fullInstallerMd5"),
                fullInstallerSize = j.optLong("fullInstallerSize", 0),
            )
        }
    }
}
