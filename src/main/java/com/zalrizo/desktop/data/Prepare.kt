/*
 * Derives display-ready data from loaded libraries. live filters groups and channels by the
 * Filter, merges copies of one channel into families, regroups rows of country groups into
 * generated per-country groups, and picks an archive copy per row. movies and shows turn library
 * items into BItem and pass them through browse, which filters, orders groups, builds version
 * families and newest lists. search turns the results of live, movies and shows into SearchEntry
 * rows. Each function builds fresh collections from its arguments, and no state is kept between
 * calls.
 */
package com.zalrizo.desktop.data

/** Pure derivations from a loaded library. */
object Prepare {

    /**
     * Drops hidden groups and, in kids mode, every group isKids rejects; adult groups survive,
     * appended after the rest, only when adult is on and kids is off. Example: [News, XXX] gives
     * [News, XXX] with adult on, [News] with it off.
     */
    private fun keep(groups: List<Category>, f: Filter): List<Category> {
        val ok = groups.filter { it.id !in f.hidden && (!f.kids || isKids(it.name)) }
        val (adult, normal) = ok.partition { isAdult(it.name) }
        return if (f.adult && !f.kids) normal + adult else normal
    }

    fun live(l: LiveLibrary, f: Filter = Filter()): LiveData {
        val keptGroups = keep(l.groups, f)
        val gids = keptGroups.map { it.id }.toHashSet()
        val showA = f.adult && !f.kids
        // Taken from all groups, not only kept ones, so a channel in an adult group is classed
        // adult whatever its name.
        val aids = l.groups.filter { isAdult(it.name) }.map { it.id }.toHashSet()
        val everything = l.channels.filter { it.cat in gids && (showA || !isAdult(it.name)) }
        // adultC holds channels whose group or name is adult; only base feeds families and rows.
        val (adultC, base) = everything.partition { it.cat in aids || isAdult(it.name) }

        // Copies of one channel are bucketed by country code and channel key; channels that
        // cannot be joined get a bucket of their own, keyed by id.
        val byCategory = l.groups.associate { it.id to it.name }
        // Caches joinable per category id so each group name is checked once.
        val joinableCache = HashMap<String, Boolean>()
        val present = LinkedHashMap<String, MutableList<Channel>>()
        for (c in base) {
            val cat = byCategory[c.cat].orEmpty()
            // Names starting with '#' are never joined.
            val stem = if (c.name.trimStart().startsWith("#")) ""
                       else if (joinableCache.getOrPut(c.cat) { joinable(cat) }) channelKey(c.name) else ""
            // An empty stem yields "#" plus the id, a bucket no other channel can share; otherwise
            // channels with the same code and key share one bucket even across groups.
            val key = if (stem.isEmpty()) "#${c.id}" else "${groupCode(cat)}:$stem"
            present.getOrPut(key) { ArrayList(2) }.add(c)
        }
        // A family's type is the most common non-"General" kind among its copies.
        val families = HashMap<Int, Family>(base.size * 2)
        for (kept in present.values) {
            // Example: kinds [Sports, General, Sports, News] give Sports; all General gives
            // General.
            val type = kept.map { kindOf(it.name, byCategory[it.cat].orEmpty()) }
                .filter { it != "General" }
                .groupingBy { it }
                .eachCount()
                .maxByOrNull { it.value }?.key ?: "General"
            val fam = Family(kept, type)
            // Every copy maps to the same Family, so a lookup by any copy's id finds it.
            for (c in kept) families[c.id] = fam
        }

        // liveRow maps each copy to its family's first copy, and distinctBy then leaves one row
        // per family.
        val all = base.map { c -> liveRow(families, c) }.distinctBy { it.id }
        // A family row is listed under each copy's own category, so it can appear in several
        // groups; adult channels appear only under adult groups.
        val baseByCat = (base.map { it.cat to liveRow(families, it) } +
            adultC.filter { it.cat in aids }.map { it.cat to it })
            .groupBy({ it.first }, { it.second }).mapValues { (_, v) -> v.distinctBy { it.id } }

        // Rows of country groups are regrouped into generated groups per country and spot.
        val country = HashMap<String, String>()
        val madeSpots = HashMap<String, Spot>()
        val madeChannels = LinkedHashMap<String, MutableList<Channel>>()
        val byMade = HashMap<Int, String>()
        for (c in all) {
            val code = countryOf(country, byCategory, c.cat)
            if (code.isEmpty()) continue
            val kind = families[c.id]?.type ?: kindOf(c.name, byCategory[c.cat].orEmpty())
            val spot = spotOf(code, c.name, kind)
            // Ids take the form "k:code:spot", and later code reads the country back with
            // split(':')[1], which works because countryOf only returns letters.
            val id = "k:$code:${spot.name}"
            madeSpots[id] = spot
            madeChannels.getOrPut(id) { ArrayList() }.add(c)
            byMade[c.id] = id
        }
        // Orders generated groups by country code, then spot rank, then id.
        val madeIds = madeChannels.keys.sortedWith(compareBy({ it.split(':')[1] }, { madeSpots[it]!!.rank }, { it }))
        val madeGroups = madeIds.associateWith { id -> MadeGroup("${id.split(':')[1]}| ${madeSpots[id]!!.name}", madeSpots[id]!!.section) }
        // Numbered channels come first by ascending num, unnumbered ones after in insertion order.
        // Example: nums [0, 5, 2] give [2, 5, 0].
        val madeCatch = madeIds.associateWith { id -> madeChannels[id]!!.sortedWith(compareBy({ it.num <= 0 }, { it.num })) }
        val allByCat = baseByCat + madeCatch

        // A country group is replaced by its generated groups, listed once at the first of its groups.
        val firstOf = HashMap<String, Boolean>()
        // put returns null only the first time a code is seen, so a country's generated groups are
        // listed once, at its first non-empty group.
        val listed = keptGroups.filter { !baseByCat[it.id].isNullOrEmpty() }.flatMap { g ->
            val code = countryOf(country, byCategory, g.id)
            if (code.isEmpty()) listOf(g.id to cleanName(g.name))
            else if (firstOf.put(code, true) == null) madeIds.filter { it.split(':')[1] == code }.map { it to madeSpots[it]!!.name }
            else emptyList()
        }
        // The adult toggle is offered outside kids mode when an adult group exists or, without
        // one, when any channel name is adult.
        val offered = !f.kids && (if (aids.isEmpty()) l.channels.any { isAdult(it.name) } else true)

        // For each row, the copy with the longest archive.
        val catchCopy = HashMap<Int, Channel>()
        for (c in all) {
            val copies = families[c.id]?.copies ?: listOf(c)
            // Rows with no archived copy get no entry and are left out of archive.
            val arch = copies.filter { it.archive }.maxByOrNull { it.archiveDays } ?: continue
            catchCopy[c.id] = arch
        }
        val archive = all.filter { catchCopy.containsKey(it.id) }.sortedWith(compareBy({ it.num <= 0 }, { it.num }))

        // Unlike listed, this keeps country groups and uses trimmed raw names.
        val visible = keptGroups.filter { !baseByCat[it.id].isNullOrEmpty() }.map { it.id to it.name.trim() }
        return LiveData(all, listed, allByCat, adultC, aids, showA, offered, everything, families, madeGroups, byMade, archive, catchCopy, visible)
    }

    /**
     * The empty result is cached too, so a group that is not a country is computed only once.
     */
    private fun countryOf(country: HashMap<String, String>, byCategory: Map<String, String>, cat: String): String =
        country.getOrPut(cat) {
            val code = groupCode(byCategory[cat].orEmpty())
            if (code.length in 2..3 && code.all { it.isLetter() } && joinable(byCategory[cat].orEmpty())) code else ""
        }

    /** The row shown for [c]: the first copy of its family, or [c] itself. */
    private fun liveRow(families: HashMap<Int, Family>, c: Channel): Channel =
        families[c.id]?.copies?.first() ?: c

    fun movies(l: VodLibrary, f: Filter = Filter(), langs: List<String> = emptyList()) = browse(
        l.groups,
        l.items.map { BItem(it.id, it.name, cleanTitle(it.name), it.icon, it.cat, it.added, it.rating, yearOf(it.name), "") },
        f,
        series = false,
        langs,
    )

    /**
     * The year field wins when positive; otherwise it is parsed from the name.
     */
    fun shows(l: ShowLibrary, f: Filter = Filter(), langs: List<String> = emptyList()) = browse(
        l.groups,
        l.items.map { BItem(it.id, it.name, cleanTitle(it.name), it.cover, it.cat, it.modified, it.rating, it.year.takeIf { y -> y > 0 } ?: yearOf(it.name), it.genre) },
        f,
        series = true,
        langs,
    )

    private fun browse(
        groupsRaw: List<Category>,
        items: List<BItem>,
        f: Filter,
        series: Boolean,
        langs: List<String> = emptyList(),
    ): BrowseData {
        val keptAll = keep(groupsRaw, f)
        val (adultGroups, otherGroups) = keptAll.partition { isAdult(it.name) }
        // Non-adult groups are ordered by language preference, and adult groups stay at the end.
        val clean = VodOrder.groups(otherGroups, langs) { it.name } + adultGroups
        val gids = clean.map { it.id }.toHashSet()
        val resolved = f.adult && !f.kids
        val inScope = items.filter { it.cat in gids && (resolved || !isAdult(it.name)) }
        // Items in an adult group count as adult whatever their name.
        val built = groupsRaw.filter { isAdult(it.name) }.map { it.id }.toHashSet()
        val (adultItems, extItems) = inScope.partition { it.cat in built || isAdult(it.name) }
        // Adult items are filed only under adult groups, never under other groups.
        val byCat = (extItems + adultItems.filter { it.cat in built }).groupBy { it.cat }
        // Seconds since epoch, so the weekly count assumes added is in seconds.
        val weekAgo = System.currentTimeMillis() / 1000 - 7 * 86_400
        val raw = groupsRaw.associate { it.id to it.name }
        // Only non-adult items are grouped into version families.
        val versionOf = familiesOf(extItems, { raw[it].orEmpty() }, series)
        // Newest first, one card per family.
        val addedAll = extItems.sortedByDescending { it.added }
            .map { versionOf[it.id]?.main ?: it }.distinctBy { it.id }
        // The languages gathered below decide which cards count for the new rows.
        val knownLang = CopyLangs({ raw[it].orEmpty() })
        val labelCache = HashMap<String, String>()
        // Family cards report every version's language; other cards report one language, possibly
        // empty.
        fun browseLangsOf(b: BItem): Collection<String> {
            val versions = versionOf[b.id]?.versions
            if (versions != null) return versions.map { it.lang }
            val known = knownLang.of(b)
            // Without a known copy language, fall back to the group's language, then to Arabic script in the name.
            return listOf(known.ifEmpty {
                // The group's language is cached per category and kept only if it is in this fixed
                // set.
                labelCache.getOrPut(b.cat) {
                    VodOrder.groupLang(raw[b.cat].orEmpty())
                        .takeIf { it in setOf("so", "af", "as", "me", "ar") }.orEmpty()
                }.ifEmpty { if (b.name.any { ch -> ch.code in 0x0600..0x06FF }) "ar" else "" }
            })
        }
        val cardLangs = addedAll.map { browseLangsOf(it) }
        // The sort is stable, so cards matching forNewRows come first and each part stays
        // newest-first.
        val newestOrder = addedAll.indices
            .sortedBy { !VodOrder.forNewRows(cardLangs[it], langs) }
            .map { addedAll[it] }
        // Only matching cards, capped at 3000.
        val newest = addedAll.indices
            .filter { i -> VodOrder.forNewRows(cardLangs[i], langs) }
            .take(3000).map { addedAll[it] }
        // Adult items are listed only when resolved, those with an image first and each part
        // newest-first.
        return BrowseData(
            inScope,
            inScope.associateBy { it.id },
            byCat,
            newestOrder,
            clean.filter { !byCat[it.id].isNullOrEmpty() }.map { BGroup(it.id, cleanName(it.name), byCat[it.id]!!.size, VodOrder.block(it.name)) },
            extItems.count { it.added >= weekAgo },
            if (resolved) adultItems.sortedWith(compareBy({ it.image.isBlank() }, { -it.added })) else emptyList(),
            resolved,
            !f.kids && (if (built.isEmpty()) items.any { isAdult(it.name) } else true),
            versionOf,
            newest,
        )
    }

    /** Search rows for titles, one per family card; version languages and "4k" are appended as search tags. */
    private fun searchTitles(d: BrowseData, kind: Char, out: ArrayList<SearchEntry>) {
        // Several items of one family share a main card, so only the first adds an entry.
        val seen = HashSet<Int>()
        for (b in d.items) {
            val v = d.families[b.id]
            val r = v?.main ?: b
            if (!seen.add(r.id)) continue
            // Example: versions (ar, "4K UHD") and (en, "HD") give " ar 4k en".
            val tags = v?.versions?.flatMap { listOf(it.lang) + (if (it.quality.startsWith("4K")) listOf("4k") else emptyList()) }
                ?.filter { it.isNotEmpty() }?.distinct()?.joinToString(" ", prefix = " ").orEmpty()
            // The last field holds the quality for movies and the genre for shows.
            out += SearchEntry(kind, r.id, normForSearch(r.name) + tags, r.title, r.image, if (kind == 'm') qualityOf(r.name) else r.genre)
        }
    }

    fun search(live: LiveData?, movies: BrowseData?, shows: BrowseData?): List<SearchEntry> {
        // Sized for every possible entry; family and row dedup can leave it shorter.
        val out = ArrayList<SearchEntry>((live?.everything?.size ?: 0) + (movies?.items?.size ?: 0) + (shows?.items?.size ?: 0))
        movies?.let { searchTitles(it, 'm', out) }
        shows?.let { searchTitles(it, 's', out) }
        // One live entry per row id.
        live?.everything?.distinctBy { live.rowId(it.id) }?.forEach {
            // The entry carries the row id rather than the channel id, so a search hit opens the
            // family row.
            out += SearchEntry('c', live.rowId(it.id), normForSearch(it.name), channelTitle(it.name), it.logo,
                if (it.num > 0) "CH ${it.num}" else "Live TV")
        }
        return out
    }
}
