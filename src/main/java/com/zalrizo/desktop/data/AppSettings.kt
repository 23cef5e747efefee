/*
 * Holds the application's settings as one immutable value and converts it to and from a JSON
 * string. The json method writes every field under its own key, and the companion's of reads that
 * text back. Reading applies the same defaults as the constructor, limits skipIntro and liveOpens
 * to allowed values, and replaces unreadable input with a fresh default instance. Because of this,
 * a save followed by a load keeps valid values and quietly corrects invalid ones.
 */
package com.zalrizo.desktop.data

import org.json.JSONObject

/** Application settings, serialized to and from JSON. */
data class AppSettings(
    val serverMode: String = "auto",
    val openLast: Boolean = false,
    val subSize: Int = 1,
    val subBox: Boolean = false,
    val subYellow: Boolean = false,
    val subLang: String = "",
    val pinHash: String = "",
    val askProfile: Boolean = true,
    val picture: Int = 0,
    val skipSec: Int = 10,
    val autoNext: Boolean = true,
    val nextSec: Int = 15,
    val bannerSec: Int = 5,
    val audioLang: String = "",
    val clock: Int = 0,
    val lang: String = "",
    val previews: Boolean = true,
    val previewSound: Boolean = false,
    val night: Boolean = false,
    val startAnimation: Boolean = true,
    val startSound: Boolean = true,
    /** Stored under the JSON key "liveSort2". */
    val liveSort: Int = 1,
    /** Must be one of SKIP_INTRO_CHOICES; anything else falls back to 90 when parsed. */
    val skipIntro: Int = 90,
    /** Clamped to 0..2 when parsed. */
    val liveOpens: Int = 0
) {
    /**
     * Writes each field exactly as held, with no checks, so a skipIntro or liveOpens value out of
     * range is saved and only corrected on the next of call. The key names must match the ones
     * read in of, or the value will reload as its default.
     */
    fun json(): String = JSONObject()
        .put("serverMode", serverMode).put("openLast", openLast).put("subSize", subSize)
        .put("subBox", subBox).put("subYellow", subYellow).put("subLang", subLang)
        .put("pinHash", pinHash).put("askProfile", askProfile).put("picture", picture)
        .put("skipSec", skipSec).put("autoNext", autoNext).put("nextSec", nextSec)
        .put("bannerSec", bannerSec).put("audioLang", audioLang).put("clock", clock)
        .put("lang", lang).put("previews", previews).put("previewSound", previewSound)
        .put("night", night).put("startAnimation", startAnimation)
        .put("startSound", startSound).put("liveSort2", liveSort).put("skipIntro", skipIntro)
        .put("liveOpens", liveOpens)
        .toString()

    companion object {
        // Rebuilds settings from text that json produced. A key that is missing or of the wrong
        // type gives that field's fallback rather than failing the whole load.
        fun of(s: String?): AppSettings {
            return try {
                // Treating null as "{}" turns a missing settings text into an empty object, so
                // every field gets its default.
                val o = JSONObject(s ?: "{}")
                // Each opt fallback matches the constructor default. For example, text without
                // "nextSec" gives 15, the same as AppSettings(). A stored liveOpens of 5 becomes
                // 2, and -1 becomes 0.
                AppSettings(
                    serverMode = o.optString("serverMode", "auto"),
                    openLast = o.optBoolean("openLast"),
                    subSize = o.optInt("subSize", 1),
                    subBox = o.optBoolean("subBox"),
                    subYellow = o.optBoolean("subYellow"),
                    subLang = o.optString("subLang"),
                    pinHash = o.optString("pinHash"),
                    askProfile = o.optBoolean("askProfile", true),
                    picture = o.optInt("picture", 0),
                    skipSec = o.optInt("skipSec", 10),
                    autoNext = o.optBoolean("autoNext", true),
                    nextSec = o.optInt("nextSec", 15),
                    bannerSec = o.optInt("bannerSec", 5),
                    audioLang = o.optString("audioLang"),
                    clock = o.optInt("clock", 0),
                    lang = o.optString("lang"),
                    previews = o.optBoolean("previews", true),
                    previewSound = o.optBoolean("previewSound", false),
                    night = o.optBoolean("night", false),
                    startAnimation = o.optBoolean("startAnimation", true),
                    startSound = o.optBoolean("startSound", true),
                    liveSort = o.optInt("liveSort2", 1),
                    skipIntro = o.optInt("skipIntro", 90).let { v ->
                        if (v in SKIP_INTRO_CHOICES) v else 90
                    },
                    liveOpens = o.optInt("liveOpens", 0).coerceIn(0, 2)
                )
            } catch (e: Exception) {
                // Malformed text, or JSON that is not an object, discards every stored value
                // instead of keeping partial results.
                AppSettings()
            }
        }
    }
}
