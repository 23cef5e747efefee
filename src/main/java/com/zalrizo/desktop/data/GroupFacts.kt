package com.zalrizo.desktop.data

/**
 * Facts derived from a group name; none of them are null, empty string means nothing found.
 */
internal class GroupFacts(group: String) {
    /**
     * Uppercased once so the language and subtitle patterns match regardless of case.
     */
    val upper = plainName(group).uppercase().trim()

    /** Language code of the first group word that matches, or empty. */
    val lang: String = GROUP_WORDS.firstOrNull { it.second.containsMatchIn(upper) }?.first ?: ""

    /** Whether the group marks subtitles. */
    val subtitled: Boolean = SUB_GROUP.containsMatchIn(upper)

    /** Group name with codes stripped, lowercased and its first letter capitalised. */
    val source: String = GROUP_CODE.replace(plainName(group), "")
        .replace(RAISED, "").trim().lowercase()
        .replaceFirstChar { it.titlecase() }
}
