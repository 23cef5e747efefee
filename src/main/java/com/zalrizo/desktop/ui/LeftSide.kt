package com.zalrizo.desktop.ui

import androidx.compose.ui.graphics.Color
import java.util.concurrent.ConcurrentHashMap

private val BOTTOM_ITEMS = listOf(
    Tab.Account to "account",
    Tab.Settings to "settings",
)

// Titles like "PT - Name": a short language/country tag, a separator, then the body.
private val TAG = Regex("""^\s*([A-Z0-9]{2,4}(?:/[A-Z]{2})?)\s*[-|:]\s*(.+)$""")

// Small-capital letters mapped back to their plain capitals.
private val SMALL_CAPS = "\u1d00\u0299\u1d04\u1d05\u1d07\ua730\u0262\u029c\u026a\u1d0a\u1d0b\u029f\u1d0d\u0274\u1d0f\u1d18\u0280\ua731\u1d1b\u1d1c\u1d20\u1d21\u028f\u1d22".zip("ABCDEFGHIJKLMNOPRSTUVWYZ").toMap()
// Abbreviations that stay upper-case.
private val KEEP_UPPER = Regex(
    """\b(4k|8k|hd|uhd|fhd|sd|raw|hevc|tv|ppv|vip|ufc|wwe|nba|nfl|nhl|mlb|afl|mls|uefa|epl|f1|bbc|itv|cbs|nbc|hbo|dazn|espn|tsn|tnt|uk|us|usa|ca|bk|nm|gaa|pdc|ii|iii|tdt|vix)\b""",
    RegexOption.IGNORE_CASE,
)
/**
 * "PT/BR" is listed separately because TAG accepts a two-letter suffix after a slash, so the whole
 * compound tag must match a key.
 */
private val LANG_NAMES = mapOf(
    "EN" to "English", "ES" to "Spanish", "LA" to "Latino", "PT/BR" to "Portuguese",
    "PT" to "Portuguese", "BR" to "Brazilian", "IN" to "Indian", "JP" to "Japanese",
    "FR" to "French", "DE" to "German", "IT" to "Italian", "TR" to "Turkish", "AR" to "Arabic",
)
/**
 * A list rather than a map, so the entries keep this order. Each colour is ARGB with a 0xFF alpha,
 * so all are fully opaque.
 */
private val STUDIOS: List<Pair<String, Color>> = listOf(
    "Netflix" to Color(0xFFE50914), "Amazon" to Color(0xFF1A98FF), "Disney" to Color(0xFF113CCF),
    "Apple" to Color(0xFFA1A1AA), "HBO" to Color(0xFF7B2FF7), "Paramount" to Color(0xFF0064FF),
    "Universal" to Color(0xFF64748B), "DreamWorks" to Color(0xFF38BDF8), "Marvel" to Color(0xFFEF4444),
    "Viaplay" to Color(0xFFF43F5E), "Discovery" to Color(0xFF0EA5E9), "Peacock" to Color(0xFFFACC15),
    "OSN" to Color(0xFF8B5CF6), "Crunchyroll" to Color(0xFFF97316), "Showtime" to Color(0xFFDC2626),
    "Starz" to Color(0xFF94A3B8), "Nickelodeon" to Color(0xFFFB923C), "Sky" to Color(0xFF2563EB),
)
// Insertion-ordered: tag -> (display name, group code).
private val COUNTRIES = linkedMapOf(
    "4K" to ("4K and 8K" to "4K"), "8K" to ("4K and 8K" to "4K"), "RX" to ("4K and 8K" to "4K"),
    "US" to ("USA" to "US"), "CA" to ("Canada" to "CA"), "UK" to ("UK" to "UK"), "IE" to ("Ireland" to "IE"),
    "ES" to ("Spain" to "ES"), "PT" to ("Portugal" to "PT"), "BR" to ("Brazil" to "BR"),
    "MX" to ("Mexico" to "MX"), "LA" to ("Latin America" to "LA"), "BO" to ("Latin America" to "LA"),
    "CR" to ("Caribbean" to "CR"), "AR" to ("Arabic" to "AR"), "ASIA" to ("India and Asia" to "IN"),
    "AU" to ("Australia" to "AU"), "JP" to ("East Asia" to "AS"), "VI" to ("East Asia" to "AS"),
    "HK" to ("East Asia" to "AS"), "CH" to ("East Asia" to "AS"), "KR" to ("East Asia" to "AS"),
    "IS" to ("Nordic" to "NO"), "WT" to ("World sports" to "WS"), "HR" to ("World sports" to "WS"),
    "TS" to ("World sports" to "WS"), "MC" to ("Radio" to "FM"),
)
/**
 * Keyed by the group codes from COUNTRIES, not the raw tags, so "ASIA" reaches "in" through its
 * group "IN". "UK" maps to the ISO code "gb". Groups with no entry here, such as "LA", "AS" or
 * "NO", get no flag.
 */
private val FLAGS = mapOf(
    "US" to "us", "CA" to "ca", "ES" to "es", "PT" to "pt", "BR" to "br", "MX" to "mx",
    "UK" to "gb", "IE" to "ie", "AU" to "au", "IN" to "in", "AR" to "sa",
)
// Icons for group codes (4K, World sports, Radio) that have no flag.
private val REGION_ICONS = mapOf("4K" to "badge-4k", "WS" to "ball-football", "FM" to "radio")

// Icon keys paired with name patterns.
private val KINDS = listOf(
    "news" to Regex("NEWS|NOTICIAS|الاخبار"),
    "mood-kid" to Regex("KIDS|INFANTIL|CRIANCAS|CARTOON|FAMILY|أطفال"),
    "music" to Regex("MUSIC|MUSICA|MC VIDEO|موسيقى"),
    "radio" to Regex("RADIO"),
    "ball-football" to Regex(
        "SPORT|SOCCER|FOOTBALL|BEIN|DAZN|ESPN|NBA|NFL|NHL|MLB|MILB|UFC|PPV|F1|FORMULA|MOTOGP" +
            "|TENNIS|GOLF|RUGBY|CRICKET|LIGA|LEAGUE|UEFA|FIFA|WWE|DESPORTO|DEPORTES|RACING" +
            "|GAA|NRL|AFL|MLS|NCAA|MATCHROOM|RALLY|MXGP|POOL|TOROS|BALONCESTO|رياضه",
    ),
    "world" to Regex("DOCUMENT|DISCOVERY|DOCS|COOKING|وثائقي"),
    "movie" to Regex(
        "MOVIE|CINE|FILM|BOX OFFICE|24/7|ACTOR|HOLLYWOOD|NETFLIX|PRIME|HBO|DISNEY|APPLE" +
            "|HULU|PARAMOUNT|PEACOCK|STARZ|SERIES|ON DEMAND|OSN|ITUNES|WATCH|SHOWS|REALITY|ROKU|TUBI|PLUTO",
    ),
    "badge-4k" to Regex("4K|8K|UHD"),
)
/**
 * Shared across threads: ConcurrentHashMap allows concurrent reads and writes without outside
 * locking, but it rejects null keys and values.
 */
private val KIND_OF = ConcurrentHashMap<String, String>()
