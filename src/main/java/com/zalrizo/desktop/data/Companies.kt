package com.zalrizo.desktop.data

/**
 * Sorts every channel under the company that broadcasts it.
 * `spotOf` works out from the channel's own name the company and segment it belongs to.
 * Countries without their own rules fall back to the rules valid everywhere, then to the generic
 * classification by type.
 */
private class Rule(val section: String, val name: String, val re: Regex)
private fun rule(section: String, label: String, pattern: String) = Rule(section, label, pattern.toRegex())

private const val SPORTS = "Sports"
private const val TV = "TV"
private const val LOCAL = "Local stations"

// Any country · broadcasting companies valid everywhere.
private val ANY = listOf(
    rule(SPORTS, "DAZN", """\bDAZN"""),
    rule(SPORTS, "Eurosport", "EURO ?SPORT"),
    rule(SPORTS, "beIN Sports", "BEIN"),
    rule(SPORTS, "ESPN", """\bESPN"""),
    rule(SPORTS, "Sky Sports", "SKY SPORT"),
    rule(SPORTS, "Eleven Sports", "ELEVEN"),
    rule(SPORTS, "Canal+ Sport", "CANAL ?\\+.*(SPORT|FOOT)"),
)

// Country-specific rules (priority over ANY). Order matters: the first match wins.
private val BY_COUNTRY: Map<String, List<Rule>> = mapOf(
    "US" to listOf(
        rule(SPORTS, "ESPN", """\bESPN"""),
        rule(SPORTS, "FOX Sports", "FOX SPORTS|\\bFS ?[12]\\b|BIG TEN|FOX DEPORTES|FANDUEL|BALLY"),
        rule(SPORTS, "NBC Sports", "NBC SPORTS|\\bNBCSN|GOLF CHANNEL|^GOLF"),
        rule(SPORTS, "CBS Sports", "CBS SPORTS"),
        rule(SPORTS, "beIN Sports", "BEIN"),
        rule(SPORTS, "NFL · NBA · NHL · MLB", """\bNFL|REDZONE|\bNBA|\bNHL|\bMLB"""),
        rule(SPORTS, "College", """\bSEC\b|\bACC\b|PAC ?12|LONGHORN|NCAA"""),
        rule(TV, "Latin", "TELEMUNDO|UNIVISION|UNIMAS|GALAVISION|ESTRELLA|AZTECA|CINE ?LATINO"),
    ),
    "UK" to listOf(
        rule(SPORTS, "Sky Sports", "SKY SPORT"),
        rule(SPORTS, "TNT Sports", "TNT SPORT|BT SPORT"),
        rule(SPORTS, "Premier Sports", "PREMIER SPORT"),
        rule(SPORTS, "Viaplay", "VIAPLAY"),
        rule(SPORTS, "DAZN · Eurosport · LaLiga TV", "DAZN|EURO ?SPORT|LALIGA"),
        rule(SPORTS, "Racing", "RACING"),
        rule(TV, "BBC", "^BBC|^CBBC|^CBEEBIES"),
        rule(TV, "ITV", "^ITV"),
        rule(TV, "Channel 4 and 5", "^(CHANNEL ?4|E4|MORE4|FILM4|4SEVEN|CHANNEL ?5|5 ?USA|5 ?STAR|5 ?ACTION)"),
        rule(TV, "Sky Cinema", "SKY CINEMA"),
        rule(TV, "Sky", "^SKY"),
    ),
    "FR" to listOf(
        rule(SPORTS, "beIN Sports", "BEIN"),
        rule(SPORTS, "Canal+ Sport", "CANAL ?\\+.*(SPORT|FOOT|PREMIER|LIGUE|MOTO|RUGBY|GOLF|F1|LIVE)"),
        rule(SPORTS, "RMC Sport", "RMC SPORT"),
        rule(SPORTS, "Eurosport", "EURO ?SPORT"),
        rule(SPORTS, "Ligue 1+", "LIGUE ?1"),
        rule(SPORTS, "L'Équipe", "EQUIPE|ÉQUIPE"),
        rule(SPORTS, "DAZN", "DAZN"),
        rule(TV, "TF1 (groupe)", "^(TF1|TMC|TFX|LCI)"),
        rule(TV, "France Télévisions", "^FRANCE ?[2345]\\b|FRANCE ?INFO"),
        rule(TV, "M6 (groupe)", "^(M6|W9|6TER|PARIS PREMIERE)"),
        rule(TV, "Canal+", "CANAL ?\\+"),
        rule(TV, "OCS et Ciné+", "\\bOCS\\b|CIN[EÉ] ?\\+"),
    ),
    "CA" to listOf(
        rule(SPORTS, "TSN", """\bTSN"""),
        rule(SPORTS, "Sportsnet", "SPORTSNET|\\bSN\\b"),
        rule(SPORTS, "RDS · TVA Sports", """\bRDS|TVA SPORT"""),
        rule(SPORTS, "DAZN", "DAZN"),
        rule(TV, "CBC", "^CBC"),
        rule(TV, "CTV", "^CTV"),
        rule(TV, "Global", "^GLOBAL"),
        rule(TV, "Citytv", "^CITY ?TV"),
    ),
    "ES" to listOf(
        rule(SPORTS, "Movistar", "MOVISTAR|^M\\+|^M\\. ?\\+"),
        rule(SPORTS, "DAZN", "DAZN"),
        rule(SPORTS, "LaLiga", "LALIGA|LA LIGA"),
        rule(SPORTS, "Eurosport", "EURO ?SPORT"),
        rule(TV, "RTVE", "^(LA ?1|LA ?2|TVE|24H|CLAN|TELEDEPORTE)"),
        rule(TV, "Atresmedia", "ANTENA ?3|LA ?SEXTA|NEOX|NOVA|MEGA|ATRESERIES"),
        rule(TV, "Mediaset", "TELECINCO|CUATRO|FDF|BOING|DIVINITY|ENERGY|BE ?MAD"),
    ),
    "PT" to listOf(
        rule(SPORTS, "Sport TV", "SPORT ?TV"),
        rule(SPORTS, "DAZN", "DAZN"),
        rule(SPORTS, "Eleven", "ELEVEN"),
        rule(SPORTS, "Benfica · Porto · Sporting", "BENFICA|BTV|PORTO CANAL|SPORTING TV"),
        rule(TV, "RTP", "^RTP"),
        rule(TV, "SIC", "^SIC"),
        rule(TV, "TVI", "^TVI|^CNN PORTUGAL"),
    ),
    "DE" to listOf(
        rule(SPORTS, "Sky Sport", "SKY SPORT"),
        rule(SPORTS, "DAZN", "DAZN"),
        rule(SPORTS, "Eurosport", "EURO ?SPORT"),
        rule(SPORTS, "Sport1 · Magenta", "SPORT ?1|MAGENTA"),
        rule(TV, "ARD", "^(ARD|DAS ERSTE|ONE|TAGESSCHAU|NDR|WDR|BR|SWR|MDR|HR|RBB)"),
        rule(TV, "ZDF", "^ZDF"),
        rule(TV, "RTL", "^RTL|^VOX|^N-?TV|SUPER ?RTL|NITRO"),
        rule(TV, "ProSieben · Sat.1", "PRO ?7|PROSIEBEN|SAT\\.? ?1|KABEL ?1|SIXX"),
    ),
)

/**
 * Position here sets the sort order of the generic TV segments.
 */
private val KIND_NAMES = listOf("News", "Entertainment", "Movies", "Kids & Family", "Documentary", "Music")

// French names for the generic segments, used for FR.
private val FRENCH = mapOf(
    "News" to "Info",
    "Entertainment" to "Général",
    "Movies" to "Cinéma",
    "Kids & Family" to "Jeunesse",
    "Documentary" to "Découverte",
    "Music" to "Musique",
    "Other sports" to "Autres sports",
)

/**
 * Matched with startsWith, so list order decides overlaps and any name beginning with these
 * letters counts.
 */
private val NETWORKS = listOf("ABC", "NBC", "CBS", "FOX", "CW")

// Short leading tag such as "US:" or "FR |" in front of the channel name.
private val PREFIX = Regex("""^\s*[^:|()]{1,14}[:|]\s*""")

/**
 * Resolves spot (segment · company + sort key) for a channel. `kind` = initial guess (fallback).
 * Local takes priority; from there, country rules, then ANY, and as a fallback the generic segment by type.
 */
fun spotOf(code: String, name: String, kind: String): Spot {
    // Channel name is uppercased before matching, so every rule pattern is written in capitals;
    // the leading country tag is stripped so "^" anchors hit the real name.
    val n = plainName(name).uppercase().replace(PREFIX, "").trim()
    // Unknown country codes get no own rules and go straight to ANY.
    val own = BY_COUNTRY[code] ?: emptyList()

    // Local channels skip all company rules; order is 100 plus the network's position, e.g. "NBC
    // 4" gives 101, no network gives 105.
    if (kind == "Local") {   // local broadcasters go under "Local stations", grouped by network
        val net = NETWORKS.firstOrNull { n.startsWith(it) }
        return Spot(LOCAL, if (net != null) "Local · $net" else "Local · others", 100 + (if (net != null) NETWORKS.indexOf(net) else NETWORKS.size))
    }
    (own + ANY).withIndex().firstOrNull { it.value.re.containsMatchIn(n) }?.let { (i, r) ->
        val base = if (r.section == SPORTS) 200 else 0
        // Sort keys: rule hits get their list index, sports shifted by 200; "Latin" is pinned to
        // 60 so it follows the generic TV segments (50–55) whatever its position.
        return Spot(r.section, r.name, base + if (r.name == "Latin") 60 else i)
    }
    // Unknown or missing kinds fall back to "Entertainment".
    val k = when (kind) {
        "Sport" -> "Other sports"; "News" -> "News"; "Kids" -> "Kids & Family"
        "Docs" -> "Documentary"; "Music" -> "Music"; "Films" -> "Movies"; else -> "Entertainment"
    }
    // Unmatched sports land last among sports at 299; other types get 50 plus their KIND_NAMES
    // position, e.g. "Movies" is 52.
    return if (k == "Other sports") Spot(SPORTS, frenchName(code, k), 299)
    else Spot(TV, frenchName(code, k), 50 + KIND_NAMES.indexOf(k))
}

/**
 * Only FR renames segments; a name without a French entry is kept as is.
 */
private fun frenchName(code: String, s: String) = if (code == "FR") FRENCH[s] ?: s else s
