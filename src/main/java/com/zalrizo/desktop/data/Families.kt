/*
 * Cleans channel and group names from a playlist. plainName folds lookalike characters first, and
 * every other function here works on its output. channelKey builds a lowercase key for comparing
 * titles, and channelTitle builds a display title. tagScore and copyLabel rate copies by their
 * quality tags or by a height from CopyStats, and bestFirst orders copies by CopyStats.score.
 * kindOf and joinable sort groups and channels with keyword regexes run on uppercase text;
 * KINDS_ORDER lists every label kindOf can return.
 */
package com.zalrizo.desktop.data

import java.text.Normalizer

// ── Channel families ────────────────────────────────────────────────

private val SMALL_CAPS = "\u1d00\u0299\u1d04\u1d05\u1d07\ua730\u0262\u029c\u026a\u1d0a\u1d0b\u029f\u1d0d\u0274\u1d0f\u1d18\u0280\ua731\u1d1b\u1d1c\u1d20\u1d21\u028f\u1d22"
    .zip("ABCDEFGHIJKLMNOPRSTUVWYZ").toMap()

/** "ᴡ Sports" → "W Sports": NFKC, then small-caps letters mapped to plain capitals. */
fun plainName(s: String): String {
    // NFKC turns compatibility forms such as fullwidth letters into plain ones, and the map then
    // swaps the remaining small-caps letters one character at a time.
    val n = Normalizer.normalize(s, Normalizer.Form.NFKC)
    return n.map { SMALL_CAPS[it] ?: it }.joinToString("")
}

/**
 * Matches two to four uppercase letters or digits, with an optional "/XX" suffix, followed by "-",
 * "|" or ":". "UK| Sports" gives "UK" and "FR/BE: x" gives "FR/BE".
 */
private val CODE = Regex("^\\s*([A-Z0-9]{2,4}(?:/[A-Z]{2})?)\\s*[-|:]")

/**
 * Removes a leading label of at most 14 characters that ends in ":" or "|", so "UK| BBC One"
 * becomes "BBC One". A longer label, or one with parentheses, is left in place.
 */
private val PREFIX = Regex("^\\s*[^:|()]{1,14}[:|]\\s*")

private val QUALITY = setOf(
    "hd", "fhd", "sd", "uhd", "hq", "lq", "4k", "8k", "raw", "60fps",
    "50fps", "fps", "vip", "gold", "hevc", "h265", "h264", "3840p",
    "2160p", "1080p", "720p", "1080", "720", "backup", "mobile", "web",
    "kabel", "sat", "na", "bk", "bk2", "live",
)

/**
 * Only one of the two groups is non-empty in each match, so joining them in channelKey yields the
 * bracket's content.
 */
private val BRACKETS = Regex("\\(([^)]*)\\)|\\[([^]]*)]")
/**
 * Splits on every run of characters that are not lowercase letters, digits or "+", so a "+" stays
 * inside its token.
 */
private val SPLIT = Regex("[^a-z0-9+]+")

/** Leading code of a group name (e.g. "UK|" → "UK"), or empty. */
fun groupCode(raw: String): String {
    val s = plainName(raw).uppercase()
    return CODE.find(s)?.groupValues?.get(1) ?: ""
}

/** Normalized comparison key for a channel title. */
fun channelKey(name: String): String {
    var s = plainName(name).lowercase()
    // "+1" becomes the token plus1, so "Film4 +1" keys as "film4 plus1" and stays apart from
    // "Film4".
    s = s.replace(PREFIX, "").replace(Regex("\\+\\s*1\\b"), " plus1 ")
    // Spaces a "+" away from a following letter, so "canal+sport" and "Canal+ Sport" produce the
    // same key.
    s = s.replace(Regex("\\+(?=[a-z])"), "+ ")
    s = s.replace(BRACKETS) { m ->
        val words = ("${m.groupValues[1]}${m.groupValues[2]}")
            .split(SPLIT).filter { it.isNotEmpty() }
        // A bracket survives only if it holds a word that is not a quality tag and is longer than
        // two letters. "(HD)" and "(UK)" are dropped, while "(East)" is kept as "east".
        if (words.any { it !in QUALITY && it.length > 2 })
            " ${words.joinToString(" ")} " else " "
    }
    // For example, "UK| BBC One HD" becomes "bbc one".
    return s.split(SPLIT)
        .filter { it.isNotEmpty() && it !in QUALITY }
        .joinToString(" ")
}

private val TINY = Regex(
    "[\\u00B2\\u00B3\\u00B9\\u02B0-\\u02FF\\u1D00-\\u1DBF\\u2070-\\u209F" +
        "\\u2C7C\\u2C7D\\uA7F8-\\uA7FF]+",
)

/**
 * Strips one or more trailing quality tags, bracketed tags, marker symbols or asterisks in any
 * letter case. "Sky Sports HD (BK2)" ends as "Sky Sports".
 */
private val TAIL = Regex(
    "(\\s+(HD|FHD|UHD|SD|4K|8K|RAW|HEVC|VIP|60FPS|50FPS|H265|BACKUP|" +
        "\\((UHD|HD|FHD|4K|SD|RAW|NA|D|A|H|PC|BK\\d?)\\)|\u25c9|\\*))+\\s*$",
    RegexOption.IGNORE_CASE,
)

/**
 * Matches four-letter words starting with K or W, such as WSVN, and excludes the listed common
 * English words.
 */
private val STATION = Regex("^(?!WEST$|WILD$|WIDE$|WORK$|WEEK$|KIDS$|KIND$|WIRE$|WALL$|WOOD$|WORD$|WAVE$|KING$|KISS$)[KW][A-Z]{3}$")
/**
 * Covers words of three or more characters made of capitals, "+", "'" or "-".
 */
private val SHOUT = Regex("^[A-Z][A-Z+'-]{2,}$")
private val KEEP = setOf(
    "cnn", "bfm", "tmc", "bbc", "tnt", "rmc", "lci", "fox", "axn", "tlc",
    "ifc", "tbs", "pbs", "ion", "qvc", "hsn", "bet", "tva", "rds", "tvo",
    "rtl", "rai", "tve", "nhk", "trt", "mbc", "osn", "sbs", "dmax", "hgtv",
    "tv5", "now", "lfp", "espn", "espnu", "espnews", "espn2", "dazn", "bbc",
    "itv", "hbo", "nbcsn", "kttv", "wfld", "wsvn", "cnbc", "msnbc", "abc",
    "nbc", "cbs", "amc", "tcm", "mtv", "vh1", "rtve", "rtp", "sic", "tvi",
    "zdf", "ard", "orf", "srf", "rtl", "rai", "tsn", "ctv", "cbc", "uefa",
    "fifa", "nfl", "nba", "nhl", "mlb", "mls", "ncaa", "wwe", "ufc",
)

/** Display title: prefix and quality tags removed, all-caps words title-cased. */
fun channelTitle(name: String): String {
    // Names starting with "#" skip the cleanup, and the same route is used when the cleanup leaves
    // nothing.
    if (name.trimStart().startsWith("#")) return cleanName(name)

    var s = name.replace(TINY, " ")
    s = plainName(s).replace(PREFIX, "").replace(TAIL, "").replace(Regex("\\s+"), " ").trim()
    if (s.isEmpty()) return cleanName(name)

    val letters = s.filter { it.isLetter() }
    // Title-casing applies only when at least 80% of the letters are capitals. "SKY SPORTS"
    // becomes "Sky Sports", and mixed-case names stay unchanged.
    if (letters.isNotEmpty() && letters.count { it.isUpperCase() } >= letters.length * 0.8) {
        s = s.split(' ').joinToString(" ") { w ->
            if (!SHOUT.matches(w) || w.lowercase() in KEEP) return@joinToString w
            // Short words without vowels, such as "CMT", read as acronyms and stay uppercase.
            if (w.length <= 4 && w.none { it in "AEIOUY" }) return@joinToString w
            if (STATION.matches(w)) return@joinToString w
            w.lowercase().replaceFirstChar { it.titlecase() }
        }
    }
    // Runs after title-casing to restore these brand spellings. Bein is matched in any case, while
    // Espn and Dazn match only that exact casing.
    return s.replace(Regex("\\bBein\\b", RegexOption.IGNORE_CASE), "beIN")
        .replace(Regex("\\bEspn\\b"), "ESPN")
        .replace(Regex("\\bDazn\\b"), "DAZN")
}

/** Quality score from the tags in the name — higher is better. */
fun tagScore(name: String): Int {
    // The first matching check wins, so "4K HD" scores 40. MOBILE is tested before SD, so "SD
    // MOBILE" scores 5, and "HD HEVC" scores 21. An untagged name scores 18, between SD and HD.
    val n = " ${plainName(name).uppercase()} "
    if ("(NA)" in n) return 0
    if (Regex("\\b8K\\b").containsMatchIn(n)) return 50
    if (Regex("\\b(UHD|4K|3840P?|2160P?)\\b").containsMatchIn(n)) return 40
    if (Regex("\\b(FHD|1080P?|RAW)\\b").containsMatchIn(n)) return 30
    if (Regex("\\bMOBILE\\b").containsMatchIn(n)) return 5
    if (Regex("\\bSD\\b").containsMatchIn(n)) return 10
    if (Regex("\\bHEVC\\b|\\bH265\\b").containsMatchIn(n)) return 21
    if (Regex("\\b(HD|720P?)\\b").containsMatchIn(n)) return 20
    return 18
}

/** Quality label for a copy: a learned height beats every tag. */
fun copyLabel(c: Channel): String {
    val h = CopyStats.height(c.id)
    // A height of zero or less counts as unknown and falls back to the tags. Heights of 1080 give
    // Full HD, 720 gives HD and 576 gives SD.
    if (h > 0) return when {
        h >= 2000 -> "4K"
        h >= 1000 -> "Full HD"
        h >= 700 -> "HD"
        else -> "SD"
    }
    // The untagged score of 18 ends up as "Standard".
    return when (tagScore(c.name)) {
        50 -> "8K"
        40 -> "4K"
        30 -> "Full HD"
        21 -> "HD · saves data"
        20 -> "HD"
        10 -> "SD"
        5 -> "Mobile"
        else -> "Standard"
    }
}

/** Copies sorted best score first, keeping the original order on ties. */
fun bestFirst(copies: List<Channel>): List<Channel> =
    copies.withIndex()
        .sortedWith(compareBy({ -CopyStats.score(it.value) }, { it.index }))
        .map { it.value }

// ── Kind ────────────────────────────────────────────────────────────

private val K_EVENTS = Regex("PPV|EVENT|REPLAY")
private val K_NONSTOP = Regex("24/7|24-7")
private val K_NEWS = Regex(
    "\\b(NEWS|NOTICIAS|NOTICIAS|INFO|NACHRICHTEN|NOTIZIE|CNN|BFM|CNEWS|LCI|" +
        "EURONEWS|MSNBC|CNBC|BLOOMBERG|NEWSMAX|SKY NEWS|GB NEWS|FRANCEINFO|" +
        "24H|N24|WELT|NTV|CMTV|SIC NOTICIAS|RTP3)\\b",
)
private val K_SPORT = Regex(
    "SPORT|SPOR|DEPORT|DESPORT|SOCCER|FOOTBALL|FUTBOL|BEIN|DAZN|ESPN|TSN|" +
        "EUROSPORT|ELEVEN|SUPERSPORT|LALIGA|LIGA|LIGUE|LEAGUE|NBA|NFL|NHL|MLB|MLS|" +
        "UFC|WWE|GOLF|TENNIS|\\bF1\\b|RACING|MOTOR|CRICKET|RUGBY|NCAA|CALCIO|" +
        "FIGHT|BOXING|TNT SPORT|PREMIER|CANAL\\+ ?FOOT|L'EQUIPE|RMC SPORT|ARENA|MATCH",
)
private val K_KIDS = Regex("KIDS|KID\\b|ENFANT|INFANTIL|CRIAN|CARTOON|JUNIOR|JR\\b|GULLI|NICK|BOOMERANG|BABY|DISNEY CHANNEL|TIJI|PIWI|CANAL J|CBEEBIES|CBBC|POGO|TOONS?\\b|PANDA|CLAN\\b|KIKA")
private val K_DOCS = Regex("DOCU|DISCOVERY|NAT ?GEO|NATIONAL GEOGRAPHIC|HISTORY|HISTOIRE|PLANETE|ANIMAL|SCIENCE|ODYSSEE|USHUAIA|TRAVEL|FOOD|CUISINE|HGTV|DMAX|SMITHSONIAN")
private val K_MUSIC = Regex("MUSI|MTV|VH1|MEZZO|TRACE|MCM|STINGRAY|VEVO|CLUBBING|RADIO")
private val K_FILMS = Regex("MOVIE|CINE|CINÉ|FILM|HBO|CINEMAX|STARZ|SHOWTIME|AMC\\b|TCM\\b|PARAMOUNT NETWORK|\\bOCS\\b|SKY CINEMA|FILMIN|AXN|TNT FILM|HOLLYWOOD|EPIX|MGM")
private val K_FREE = Regex("ROKU|TUBI|PLUTO|SAMSUNG|XUMO|FREE")
private val K_STREAM = Regex("PEACOCK|HULU|DISNEY\\+|HBO MAX|PARAMOUNT\\+|NETFLIX|APPLE TV|PRIME VIDEO")
private val K_NETWORK = Regex("^(ABC|NBC|CBS|FOX|CW|MIAMI|TELEMUNDO|TV CITY|SPECTRUM NETWORK)\\b")
/**
 * Matches a K or W code of three to five letters in parentheses, a bare four-letter K or W word
 * other than the listed common words, or the literal "NEWS (PC)".
 */
private val CALL_SIGN = Regex(
    "\\(\\s*(?!WEST\\b|EAST\\b)[KW][A-Z]{2,4}\\s*\\)" +
        "|\\b(?!WEST\\b|WIDE\\b|WILD\\b|WORK\\b|WEEK\\b|KIDS\\b|KIND\\b|WIRE\\b|WALL\\b)" +
        "[KW][A-Z]{3}\\b|NEWS \\(PC\\)",
)

/** Kind of a channel: from its group and name, the name winning over the group. */
fun kindOf(channel: String, group: String): String {
    // Only the text after the first "|" is tested, so "US| SPORTS" is read as "SPORTS". A group
    // without "|" is tested whole.
    val g = plainName(group).uppercase().substringAfter('|').trim()
    val n = plainName(channel).uppercase()
    // The first match wins. Event and 24/7 groups override everything. Local needs both a network
    // group and a call sign in the name. Name keywords come next, then group keywords. So "ESPN"
    // in group "US| MOVIES" is Sport.
    return when {
        K_EVENTS.containsMatchIn(g) -> "Events"
        K_NONSTOP.containsMatchIn(g) -> "Nonstop"
        K_NETWORK.containsMatchIn(g) && CALL_SIGN.containsMatchIn(n) -> "Local"
        // The name's label prefix is stripped before matching, so a label such as "SPORT| " does
        // not decide the kind.
        K_NEWS.containsMatchIn(PREFIX.replace(n, "")) -> "News"
        K_SPORT.containsMatchIn(PREFIX.replace(n, "")) -> "Sport"
        K_KIDS.containsMatchIn(PREFIX.replace(n, "")) -> "Kids"
        K_DOCS.containsMatchIn(PREFIX.replace(n, "")) -> "Docs"
        K_MUSIC.containsMatchIn(PREFIX.replace(n, "")) -> "Music"
        K_FILMS.containsMatchIn(PREFIX.replace(n, "")) -> "Films"
        K_NEWS.containsMatchIn(g) -> "News"
        K_SPORT.containsMatchIn(g) -> "Sport"
        K_KIDS.containsMatchIn(g) -> "Kids"
        K_DOCS.containsMatchIn(g) -> "Docs"
        K_MUSIC.containsMatchIn(g) -> "Music"
        K_FILMS.containsMatchIn(g) -> "Films"
        K_FREE.containsMatchIn(g) -> "Free TV"
        K_STREAM.containsMatchIn(g) -> "Streaming"
        else -> "General"
    }
}

/** Whether a group can be joined: event and 24/7 groups can't. */
fun joinable(group: String): Boolean {
    // Unlike kindOf, this checks the whole group, including any text before "|".
    val g = plainName(group).uppercase()
    return !K_EVENTS.containsMatchIn(g) && !K_NONSTOP.containsMatchIn(g)
}

/** Display order for the kind filter. */
val KINDS_ORDER = listOf(
    "General", "News", "Sport", "Kids", "Films", "Docs",
    "Music", "Local", "Streaming", "Free TV", "Events", "Nonstop",
)
