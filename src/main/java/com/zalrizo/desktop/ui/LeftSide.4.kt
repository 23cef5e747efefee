package com.zalrizo.desktop.ui

/** Country code → (country name, short mark). */
private val COUNTRIES: LinkedHashMap<String, Pair<String, String>> = linkedMapOf()

/**
 * Split a flat country-tagged list ("<code> xxx …") into per-country folders, each holding that
 * country's channels with the "k:" entries first.
 *
 * Country-coded list (at least half the entries known and at least three countries): the folders
 *   are ranked by the folder codes of [first], with 4K always leading, and no loose entries remain.
 * Otherwise: no folders; every channel stays flat in one list, with its quality tag split off.
 */
private fun liveFolders(loose: List<GroupEntry>, first: List<String> = emptyList()): Pair<List<Folder>, List<GroupEntry>> {
    val buckets = linkedMapOf<Pair<String, String>, MutableList<GroupEntry>>()
    var ok = 0
    for (g in loose) {
        val code = split(g.raw).first.uppercase()
        // Only known countries count; an unknown code gets its own bucket marked by its first
        // three letters, and a missing code goes to "Other".
        val cr = COUNTRIES[code]?.also { ok++ }
            ?: if (code.isNotEmpty()) code to code.take(3) else "Other" to "…"
        // "k:" entries count as known even without a matching country.
        if (g.id.startsWith("k:") && COUNTRIES[code] == null) ok++
        // Strip the code prefix and quality glyphs from the name, keeping the quality tag aside.
        // "k:" entries keep their name — only their kind changes.
        val (srcMain, tag) = if (code.isNotEmpty()) {
            // Drop everything up to and including the first | - or : separator.
            val sep = g.raw.indexOfFirst { it == '|' || it == '-' || it == ':' }
            // With no separator sep is -1, so the whole raw name is kept.
            qualitySplit(g.raw.substring(sep + 1).trim())
        } else qualitySplit(g.raw)
        buckets.getOrPut(cr) { mutableListOf() }
            .add(
                if (g.id.startsWith("k:")) g.copy(kind = kindOf(g.raw))
                else g.copy(name = nice(srcMain.ifBlank { code }).replace(Regex("\\bBein\\b"), "beIN"),
                    tag = tag, kind = kindOf(g.raw))
            )
    }
    // Integer division: with 5 entries 2 known suffice. An empty list fails the country test (0
    // buckets) and returns two empty lists.
    if (ok < loose.size / 2 || buckets.size < 3) {
        // Not a country-coded list (or too few countries to be of any use as folders):
        // no folders, every channel flat with its quality tag split off.
        val cleaned = loose.map { g ->
            val (main, tag) = qualitySplit(g.raw)
            // A name starting with a raised glyph leaves a blank title, so the raw text is used
            // instead.
            g.copy(name = nice(main.ifBlank { g.raw }), tag = tag)
        }
        return emptyList<Folder>() to cleaned
    }
    val rank = first.map { folderCode(it) }.distinct()
    // Buckets sharing a mark merge into one folder named after the first bucket seen, so two
    // unknown codes with the same first three letters share a folder.
    val folders = buckets.entries.groupBy { it.key.second }.map { (code, list) ->
        Folder(
            "c:$code", list.first().key.first, "Countries", countryMark(code),
            // Within a country, the "k:" entries come first.
            list.flatMap { it.value }.sortedBy { !it.id.startsWith("k:") },
        )
    }
    // 4K leads, then the codes in the order of [first]; unlisted codes follow in their current order.
    fun rk(key: String): Int {
        val c = key.removePrefix("c:")
        // -1 ranks ahead of every index in [first], so 4K leads even when listed later.
        if (c == "4K") return -1
        val r = rank.indexOf(c)
        return if (r >= 0) r else Int.MAX_VALUE
    }
    // sortedBy is stable: unranked folders, all at Int.MAX_VALUE, keep the first-seen order of the
    // buckets.
    return folders.sortedBy { rk(it.key) } to emptyList()
}

/** Display name of a country folder id ("f:c:<mark>"), or null when no country matches. */
fun liveFolderName(id: String): String? =
    COUNTRIES.values.firstOrNull { "f:c:" + it.second == id }?.let { trf("All %s", tr(it.first)) }

/** A channel's grouping path: "<country> › <name>[ <quality tag>]", or just the name when no
 *  country is known. */
fun liveGroupPath(raw: String): String {
    val code = split(raw).first.uppercase()
    // With no separator the index is -1 and the whole raw text is used.
    val after = if (code.isEmpty()) raw else raw.substring(raw.indexOfFirst { it == '|' || it == '-' || it == ':' } + 1).trim()
    val (srcMain, tag) = qualitySplit(after)
    val name = (nice(srcMain.ifBlank { code }).replace(Regex("\\bBein\\b"), "beIN")) + if (tag.isNotEmpty()) " $tag" else ""
    val country = COUNTRIES[code]?.first ?: code.ifEmpty { null }
    return if (country != null) "${tr(country)} › $name" else name
}

/** A character that renders small and raised in a name: a modifier letter (ᴴᴰ ᶠᴾˢ …), a character
 *  of the superscripts/subscripts block, or a Latin-1 superscript digit (¹ ² ³). */
private fun isRaised(c: Char): Boolean =
    Character.getType(c) == Character.MODIFIER_LETTER.toInt() || c.code in 0x2070 until 0x20A0 ||
    c == '¹' || c == '²' || c == '³'

/** Split a channel name at its first raised glyph: everything before it (trimmed of trailing
 *  separators) is the title, everything from it to the end becomes the quality tag.
 *  No raised char → the name is untouched and the tag is empty. */
fun qualitySplit(raw: String): Pair<String, String> {
    val i = raw.indexOfFirst(::isRaised)
    if (i < 0) return raw to ""
    // The annotation flattened to plain uppercase ASCII, other characters collapsed to single
    // spaces, and "FPS" written as "fps".
    val tag = Regex("[^A-Z0-9/&+() ]")
        .replace(plain(raw.substring(i)).uppercase(), " ")
        .replace(Regex("\\s+"), " ").trim().replace("FPS", "fps")
    return raw.substring(0, i).trimEnd(' ', '|', '-', '&', '/') to tag
}
