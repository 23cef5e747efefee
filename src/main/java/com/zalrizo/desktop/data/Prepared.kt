package com.zalrizo.desktop.data

import java.text.Normalizer

// Normalise for search: lowercase + strip diacritics, keep Latin/Arabic letters and digits.
private val MARKS = Regex("\\p{M}+")
/**
 * The Arabic block is listed literally so Arabic letters survive; every other run of characters
 * collapses to one space.
 */
private val NON = Regex("[^a-z0-9؀-ۿ]+")

// Cached per input string; the cap guards runaway memory.
private val NORMS = java.util.concurrent.ConcurrentHashMap<String, String>()

fun normForSearch(s: String): String {
    NORMS[s]?.let { return it }
    val v = s.lowercase().run { Normalizer.normalize(this, Normalizer.Form.NFD) }.replace(MARKS, "")
        .replace(NON, " ").trim()
    // Clearing the whole map at once keeps memory bounded; entries are simply recomputed on the
    // next lookup.
    if (NORMS.size > 300_000) NORMS.clear()
    NORMS[s] = v
    return v
}

// Name-based "kids" detector.
private val KIDS = Regex("(kids|kid\\b|cartoon|enfant|children|junior|jeunesse|dessin|anim|disney|nick|boomerang|cbeebies|baby|أطفال|اطفال|كرتون)", RegexOption.IGNORE_CASE)
/**
 * A kids-looking name is rejected when isAdult matches or it contains "adult" anywhere.
 */
fun isKids(name: String) = KIDS.containsMatchIn(name) && !isAdult(name) && !name.contains("adult", ignoreCase = true)

/**
 * Whether the adult VOD section is shown: never for a kids profile; with a PIN set only once unlocked;
 * otherwise unless the saved setting is "0".
 */
fun adultShownFor(kids: Boolean, pinSet: Boolean, saved: String?, unlocked: Boolean): Boolean =
    !kids && (if (pinSet) unlocked else saved != "0")
