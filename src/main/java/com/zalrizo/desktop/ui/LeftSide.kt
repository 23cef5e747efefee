package com.zalrizo.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Session
import java.text.Normalizer
import java.util.Locale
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

/**
 * Folds compatibility forms (fullwidth, mathematical bold, …) down to plain characters with
 * NFKC, then replaces small-capital letters by plain capitals.
 */
private fun plain(s: String): String =
  Normalizer.normalize(s, Normalizer.Form.NFKC)
    .map { SMALL_CAPS[it] ?: it }
    .joinToString("")

private fun split(name: String): Pair<String, String> {
  val p = plain(name)
  // Without a leading 2–4 capital tag the tag is empty and the whole folded name is the rest. For
  // example, "UK | Sports" gives ("UK", "Sports").
  val m = TAG.find(p) ?: return "" to p.trim()
  return m.groupValues[1] to m.groupValues[2].trim()
}

internal fun nice(raw: String): String {
  val s =
    Regex("\\s+").replace(plain(raw), " ").trim()
      .split(' ')
      .joinToString(" ") { w -> w.replaceFirstChar { it.titlecase(Locale.ROOT) } }
  val letters = s.filter { it.isLetter() }
  // Names with no letters, or fewer than 70% capitals, keep the per-word title-casing. For
  // example, 10 letters need at least 7 capitals before the name is recased.
  if (letters.isEmpty() || letters.count { it.isUpperCase() } < letters.length * 0.7) return s
  // Mostly capitals: title-case every word, then put KEEP_UPPER matches and the tag back in capitals.
  val titled =
    KEEP_UPPER.replace(
      s.lowercase(Locale.ROOT)
        .split(' ')
        .joinToString(" ") { w -> w.replaceFirstChar { it.titlecase(Locale.ROOT) } },
    ) { it.value.uppercase(Locale.ROOT) }
  // The tag is matched ignoring case because title-casing has already lowered it. For example, "UK
  // | SPORTS HD" becomes "Uk | Sports Hd", and the tag is then restored to "UK | Sports Hd".
  val m = Regex(TAG.pattern, RegexOption.IGNORE_CASE).find(titled) ?: return titled
  return m.groupValues[1].uppercase(Locale.ROOT) + titled.substring(m.groups[1]!!.range.last + 1)
}

/**
 * Flag keys are upper-case and REGION_ICONS keys are lower-case. A code found in neither falls
 * back to the "world" icon.
 */
private fun countryMark(code: String): Mark =
  FLAGS[code]?.let { Mark(Pal.line2, code, it) }
    ?: Mark(Pal.line2, code, icon = REGION_ICONS[code] ?: "world")

/**
 * Results are keyed by the raw name, so each distinct spelling is classified once and later
 * lookups skip the regex scan.
 */
private fun kindOf(raw: String): String =
  KIND_OF.getOrPut(raw) {
    // KINDS patterns are all capitals, so the name is folded and upper-cased first. That lets
    // small-capital or fullwidth spellings of "sport" match SPORT.
    val n = plain(raw).uppercase(Locale.ROOT)
    // The first kind whose pattern matches wins. A name matching none gets "device-tv".
    KINDS.firstOrNull { it.second.containsMatchIn(n) }?.first ?: "device-tv"
  }

/** Preloads the Live and TV guide classes and fills the kind cache for the given group names. */
fun warmLiveTv(groupNames: List<String>) {
  runCatching {
    // Class.forName initialises each class, running its top-level property initialisers now rather
    // than on first screen use. A missing class is swallowed by runCatching.
    Class.forName("com.zalrizo.desktop.ui.LiveKt")
    Class.forName("com.zalrizo.desktop.ui.TvGuideKt")
  }
  // Each name is guarded on its own, so one failing name does not stop the rest from being cached.
  groupNames.forEach { runCatching { kindOf(it) } }
}

/**
 * Known codes map to their country code, for example "uk" gives "GB". Unknown codes keep their
 * first three characters.
 */
private fun folderCode(code: String): String = COUNTRIES[code]?.second ?: code.take(3)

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

// Group row; entries of "s:" folders get the language name appended.
@Composable
private fun GroupItem(folder: Folder, e: GroupEntry, selected: String, counts: Boolean, onSelect: (String, List<String>) -> Unit) {
    // Folders keyed "c:" show the entry as-is, skipping the tag split and the language suffix.
    if (folder.key.startsWith("c:")) { GroupRow(e, e.id == selected, count = counts, onClick = { onSelect(e.id, emptyList()) }); return }
    val (tag, rest) = split(e.raw)
    // Unknown tags fall back to the raw tag, so the suffix still appears. It is added only when
    // the tag is non-empty and rest has no space.
    val full = LANG_NAMES[tag] ?: tag
    // regional folders: append the language name
    val name = if (folder.key.startsWith("s:") && tag.isNotEmpty() && !rest.contains(' '))
        "${nice(rest)} · ${tr(full)}" else nice(rest)
    // Only the name changes; the id stays, so selection and onSelect still match the original
    // entry.
    val disp = e.copy(name = name)
    GroupRow(disp, e.id == selected, count = counts, onClick = { onSelect(e.id, emptyList()) })
}

/**
 * Collapses the long "All ..." and history labels to one word; any other name passes through
 * unchanged.
 */
private fun shortName(n: String): String = when (n) {
    "All channels" -> "All"
    "All series" -> "All"
    "All films" -> "All"
    "Continue watching" -> "Continue"
    "Recently watched" -> "Recent"
    else -> n
}

@Composable
private fun SectionTitle(text: String) {
    Label(
        tr(text), Type.sm.copy(color = Pal.ink4, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
        Modifier.padding(start = 12.dp, top = 14.dp, bottom = 6.dp)
    )
}

@Composable
fun KindIcon(name: String, w: Dp = 24.dp, h: Dp = 24.dp) {
    // The image is always 18dp, so a w or h below 18dp crops it at the rounded clip. The name must
    // match an SVG file under gicons/.
    Box(
        Modifier.size(w, h).clip(RoundedCornerShape(6.dp)).background(Color(0x1FFFFFFF)),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource("gicons/$name.svg"),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            colorFilter = ColorFilter.tint(Pal.redSoft),
        )
    }
}

@Composable
fun MyCountriesLine(onClick: () -> Unit) {
    // The bottom gap sits on the outer modifier, while the press border belongs to the inner Row,
    // so the border never spans the 8dp gap.
    Pressable(onClick, Modifier.fillMaxWidth().padding(bottom = 8.dp)) { press ->
        Row(
            Modifier
                .fillMaxWidth()
                .pressBorder(press, RoundedCornerShape(4.dp))
                .padding(vertical = 2.dp, horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This uses the same 18dp spacer and 3dp marker padding as OnlyMineLine, so both
            // markers sit in one column.
            Spacer(Modifier.width(18.dp))
            Text("◆", fontSize = 10.sp, modifier = Modifier.padding(horizontal = 3.dp))
            Text(
                "My countries",
                modifier = Modifier.weight(1f),
                color = Pal.ink3,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
fun OnlyMineLine(on: Boolean, onClick: () -> Unit) {
    Pressable(onClick, Modifier.fillMaxWidth().padding(bottom = 8.dp)) { press ->
        OnlyMineLineContent(on, press)
    }
}

// Marker for a mark: its flag, else its kind icon, else a code badge, else a colored dot.
@Composable private fun MarkView(m: Mark) {
  // The first non-empty field wins, so a flag hides any icon or code set on the same mark. The
  // flag must name an SVG under flags/ in the resources. Each branch keeps the marker about 28–30
  // by 21–22 dp, so rows line up whichever one is drawn.
  if (m.flag.isNotEmpty()) Image(painterResource("flags/" + m.flag + ".svg"), contentDescription = null, modifier = Modifier.size(28.dp, 21.dp).clip(RoundedCornerShape(4.dp)), contentScale = ContentScale.Crop)
  else if (m.icon.isNotEmpty()) KindIcon(m.icon, 28.dp, 22.dp)
  else if (m.code.isNotEmpty()) Box(Modifier.size(30.dp, 22.dp).clip(RoundedCornerShape(6.dp)).background(Color(0x1FFFFFFF)), contentAlignment = Alignment.Center) { Label(m.code, Type.xs.copy(color = Pal.ink2, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)) }
  else Box(Modifier.size(22.dp, 21.dp), contentAlignment = Alignment.Center) { Box(Modifier.size(12.dp).clip(CircleShape).background(m.dot)) }
}

// ── On / off switch ──
@Composable
fun OnOffSwitch(on: Boolean, w: Int = 36, h: Int = 20) {
    // The knob sits at the end when on and at the start when off.
    Box(
        Modifier
            .size(w.dp, h.dp)
            .clip(RoundedCornerShape(50))
            .background(if (on) Pal.red else Color(0xFF3A4155))
            .padding(2.dp),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The 2dp padding on every side leaves h - 4 for the knob, so with the default 20 it is a
        // 16dp circle that fills the inner height exactly.
        Box(
            Modifier
                .size((h - 4).dp)
                .clip(RoundedCornerShape(50))
                .background(Pal.white),
        )
    }
}

@Composable
fun OthersHiddenLine(onClick: () -> Unit) {
    Pressable(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 6.dp),
    ) { p ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // When lit the eye icon is dropped, so the text shifts left as it brightens to ink2.
            if (!p.lit) {
                Icon("eye", 13.dp, Pal.ink3)
                Spacer(Modifier.width(6.dp))
            }
            Label(
                "Others are hidden — Click to show",
                Type.xs.copy(color = if (p.lit) Pal.ink2 else Pal.ink3),
            )
        }
    }
}

@Composable
fun ShowPill() {
    Label(
        "Click to show",
        Type.xs.copy(color = Pal.white, fontSize = 11.sp, fontWeight = FontWeight.Bold),
        Modifier
            .clip(RoundedCornerShape(50))
            .background(Pal.red)
            .padding(horizontal = 9.dp, vertical = 3.dp),
        1,
    )
}

@Composable
private fun leftMenuItemContent(tab: Tab, p: Press) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(11.dp))
            .background(
                when {
                    // The Search tab keeps the brightest fill whatever the press state, so hover
                    // only changes the look of other tabs. The alphas are 0x24 (about 14%), 0x1A
                    // (about 10%) and 0x10 (about 6%) white.
                    tab == Tab.Search -> Color(0x24FFFFFF)
                    p.lit -> Color(0x1AFFFFFF)
                    else -> Color(0x10FFFFFF)
                },
            )
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            "search",
            17.dp,
            if (tab == Tab.Search) Pal.white else Pal.ink3,
        )
        Spacer(Modifier.width(12.dp))
        // The label stays ink3 on every tab; only the icon turns white for Search.
        Label("Search", Type.md.copy(color = Pal.ink3, fontSize = 14.sp))
    }
}

@Composable
private fun LeftMenuItem(session: Session, p: Press) {
    // The clip comes before the background so the lit tint follows the rounded corners. When p.lit
    // is false the row stays transparent.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (p.lit) Color(0x14FFFFFF) else Color.Transparent).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
    ) {
        Avatar(session.profile.avatar, 36.dp, kids = session.profile.kids)
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text column all the leftover width, which pushes the chevron to the
        // right edge.
        Column(Modifier.weight(1f)) {
            Label(session.profile.name, style = Type.md.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
            // Without an account, the subtitle falls back to "Switch profile" and is never
            // highlighted.
            val d = session.account?.daysLeft
            val sub = if (d != null) trf("%d days left", d) else tr("Switch profile")
            // Remaining days are highlighted once a week or less is left.
            Label(sub, style = Type.xs.copy(color = if (d != null && d <= 7) Pal.amber else Pal.ink4, fontSize = 12.sp))
        }
        Label("›", style = Type.lg.copy(color = Pal.ink4))
    }
}

@Composable
private fun SideItem(
    t: Tab,
    icon: String,
    on: Boolean,
    onClick: () -> Unit
) {
    Pressable(onClick) { p ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height((42.dp))
                .clip(RoundedCornerShape((11.dp)))
                .background(
                    when {
                        // Selection takes priority over the lit state; the icon and label colors
                        // below follow the same order.
                        on          -> Color(0x29FF2B2B)
                        p.lit       -> Color(0x0FFFFFFF)
                        else        -> Color.Transparent
                    }
                )
                .padding(horizontal = (12.dp)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, (20.dp), if (on) Pal.red else if (p.lit) Pal.white else Pal.ink3)
            Spacer(Modifier.width((14.dp)))
            Label(
                t.label,
                Type.md.copy(
                    color = if (on || p.lit) Pal.white else Pal.ink2,
                    fontSize = (15.sp),
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Medium
                )
            )
        }
    }
}

/**
 * Lowercases only words that start lowercase yet contain a capital, so "myName" becomes "myname"
 * while "Hello" and "abc" stay as they are; an empty word is returned unchanged.
 */
private fun niceWordLower(w: String): String =
    if (w.firstOrNull()?.isLowerCase() == true && w.any { it.isUpperCase() }) w.lowercase() else w

/**
 * Titlecases just the first character and keeps the rest, so "news" becomes "News"; empty input is
 * returned unchanged.
 */
private fun niceWordTitle(w: String): String =
    if (w.isNotEmpty()) w[0].titlecase() + w.substring(1) else w

private fun niceMatchUpper(m: MatchResult): String {
    return m.value.uppercase()
}

private fun groupColumnOpen(open: MutableState<String?>) = open.value

private fun groupColumnSetOpen(open: MutableState<String?>, v: String?) { open.value = v }

private fun groupColumnSelect(onSelect: (String, List<String>) -> Unit, e: GroupEntry, open: MutableState<String?>) {
    // Clears the open group before reporting the choice, so the column is already closed by the
    // time onSelect runs; the second argument passed is always empty here.
    groupColumnSetOpen(open, null)
    onSelect(e.id, emptyList())
}

/** Pill showing one group entry's short name; highlighted when selected or lit. */
@Composable
private fun groupColumnEntry(on: Boolean, e: GroupEntry, p: Press) {
    val pillShape = RoundedCornerShape((20.dp))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(pillShape)
            .background(
                when {
                    // The selected pill is white, so its label switches to Pal.bg to stay
                    // readable.
                    on    -> Pal.white
                    p.lit -> Color(0x26FFFFFF)
                    else  -> Color(0x14FFFFFF)
                }
            )
            .padding(horizontal = (10.dp), vertical = (8.dp)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label(
            text = shortName(e.name),
            style = Type.sm.copy(
                color = if (on) Pal.bg else Pal.ink2,
                fontSize = (13).sp,
                fontWeight = FontWeight.SemiBold,
            ),
             lines = 1,
        )
    }
}

// This excerpt of the file holds the row-level pieces of the left-hand group list: the
// clickable header of a folder, the "All" entry that selects a whole folder, and the
// section and group items that the list places in its lazy column. The members below
// are declared in the other parts and are only used here.
//   @Composable fun GroupItem(folder: Folder, e: GroupEntry, selected: String, counts: Boolean, onSelect: (String, List<String>) -> Unit)
//   @Composable fun SectionTitle(text: String)
//   @Composable fun MarkView(m: Mark)
//   @Composable fun GroupRow(e: GroupEntry, on: Boolean, bold: Boolean, count: Boolean, onClick: () -> Unit)

/** Header of an opened folder: a back arrow that closes the folder, its mark and its title. */
@Composable
private fun LazyItemScope.groupHeaderItem(
    open: MutableState<String?>,
    folder: Folder,
) {
    // Pressing anywhere on the header sets open to null, which closes the folder.
    Pressable({ open.value = null }, Modifier.fillMaxWidth(), focusable = false) { press ->
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (press.lit) Color(0x0FFFFFFF) else Color.Transparent)
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon("arrow_back", 18.dp, Pal.ink2)
            Spacer(Modifier.width(12.dp))
            MarkView(folder.mark)
            Spacer(Modifier.width(12.dp))
            // The weight gives the title whatever width the arrow, mark and spacers leave, and it
            // is cut to one line.
            Label(tr(folder.title), Type.lg.copy(fontSize = 19.sp, fontWeight = FontWeight.ExtraBold), Modifier.weight(1f), lines = 1)
        }
    }
}

/** "All <folder>" entry — selects the folder's whole content. */
@Composable
private fun LazyItemScope.groupEntryItem(
    folder: Folder,
    selected: String,
    counts: Boolean,
    onSelect: (String, List<String>) -> Unit,
) {
    // The id is "f:" plus the folder key, so the row counts as selected only when the whole
    // folder, not one group, is the current selection.
    val id = "f:${folder.key}"
    val entry = GroupEntry(id, trf("All %s", tr(folder.title)), folder.total, icon = "list")
    // Bold is always on for this row. Selecting it passes every group id in the folder, so an
    // empty folder gives an empty list.
    GroupRow(entry, selected == id, true, counts) { onSelect(id, folder.groups.map { it.id }) }
}

@Composable
private fun LazyItemScope.sectionTitleItem(sec: String) {
    SectionTitle(sec)
}

@Composable
private fun LazyItemScope.groupRowItem(
    folder: Folder,
    e: GroupEntry,
    selected: String,
    counts: Boolean,
    onSelect: (String, List<String>) -> Unit,
) {
    GroupItem(folder, e, selected, counts, onSelect)
}

// One folder row: mark, title, optional group line and total count, and a chevron.
// Background and text colours follow the selection and the press state.
@Composable
internal fun FolderRow(f: Folder, on: Boolean, count: Boolean, groupsLine: Boolean, onClick: () -> Unit) {
    Pressable(
        onClick = onClick,
        content = { p ->
            Row(
                Modifier.fillMaxWidth().height(52.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(if (on) Color(0x29FF2B2B) else if (p.lit) Color(0x0FFFFFFF) else Color.Transparent)
                    .border(1.5.dp, if (on) Pal.red else Color.Transparent, RoundedCornerShape(11.dp))
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MarkView(f.mark)
                Spacer(Modifier.width(14.dp))
                // The weighted column takes all leftover width, keeping the count and chevron
                // against the right edge while the title is cut to one line.
                Column(Modifier.weight(1f)) {
                    // The title is dimmed only when the row is neither selected nor pressed.
                    Label(tr(f.title), style = Type.md.copy(color = if (!on && !p.lit) Pal.ink2 else Pal.white, fontSize = 15.sp, fontWeight = FontWeight.SemiBold), lines = 1)
                    // The group line needs both flags, so it never shows without the total. A
                    // count of one takes its own singular string rather than the plural format.
                    if (count && groupsLine) Label(if (f.groups.size == 1) tr("1 group") else trf("%d groups", f.groups.size), style = Type.xs.copy(color = Pal.ink4, fontSize = 11.sp))
                }
                if (count) {
                    // Grouped with the default locale's separator, so 12345 shows as "12,345" in
                    // an English locale and may differ elsewhere.
                    Label(String.format("%,d", f.total), style = Type.xs.copy(color = Pal.ink3, fontSize = 12.sp))
                }
                Spacer(Modifier.width(10.dp))
                Label("\u203a", style = Type.lg.copy(color = if (p.lit) Pal.white else Pal.ink4))
            }
        },
    )
}

// Draws a single row of the left-side list: the selection strip, the icon or kind marker,
// the name, an optional tag, and the trailing pill or count.
@Composable
internal fun GroupRow(e: GroupEntry, on: Boolean, bold: Boolean = false, count: Boolean = false, onClick: () -> Unit) {
    // The selection tint overrides the hover tint from p.lit.
    Pressable(onClick = onClick) { p ->
    Row(Modifier.fillMaxWidth().height(42.dp)
        .clip(RoundedCornerShape(10.dp))
        .background(if (on) Color(0x29FF2B2B) else if (p.lit) Color(0x0FFFFFFF) else Color.Transparent)
        .border(1.5.dp, if (on) Pal.red else Color.Transparent, RoundedCornerShape(10.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The strip is always laid out and only turns transparent when off, so selecting a row
        // never shifts its text.
        Box(Modifier.width(3.dp).height(22.dp).clip(RoundedCornerShape(2.dp)).background(if (on) Pal.red else Color.Transparent))
        Spacer(Modifier.width(11.dp))
        // The icon wins over the kind marker. With neither, the name starts right after the 11dp
        // gap.
        if (e.icon.isNotEmpty()) { Icon(e.icon, 16.dp, if (on) Pal.white else Pal.ink3); Spacer(Modifier.width(12.dp)) }
        else if (e.kind.isNotEmpty()) { KindIcon(e.kind); Spacer(Modifier.width(10.dp)) }
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // The name takes all leftover width and stays on one line, so a long name cannot push
            // the tag out.
            Label(e.name, Type.md.copy(color = if (on) Pal.white else Pal.ink2, fontSize = 14.sp, fontWeight =  if (on||bold) FontWeight.SemiBold else FontWeight.Normal), Modifier.weight(1f), lines = 1)
            if (e.tag.isNotEmpty()) { Spacer(Modifier.width(8.dp)); Label(e.tag, Type.xs.copy(color = Pal.ink3, fontSize = 10.sp, fontWeight = FontWeight.Bold), Modifier.clip(RoundedCornerShape(4.dp)).background(Color(0x14FFFFFF)).padding(horizontal = 5.dp, vertical = 1.dp), lines = 1) } }
        // A pending ask wins over the count, so the pill replaces the number even when count is
        // true. The count is grouped by locale, e.g. 12345 shows as "12,345" in a US locale.
        if (e.ask) ShowPill()
        else if (count) Label(String.format("%,d", e.count), Type.xs.copy(color = if (on) Pal.ink2 else Pal.ink4, fontSize = 11.sp))
        Spacer(Modifier.width(12.dp)) }
    }
}

// Row content of the "only mine" option: globe icon, label, hint text and switch.
// The background lightens and the border changes while the row is pressed or the option is on.
@Composable
private fun OnlyMineLineContent(on: Boolean, p: Press) {
    // The red border for an enabled option takes priority over the pressed highlight, so a pressed
    // row that is on stays red.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(11.dp))
            .background(if (p.lit) Color(0x1FFFFFFF) else Color(0x12FFFFFF))
            .border(1.dp, if (on) Color(0x99FF2B2B) else if (p.lit) Pal.line2 else Pal.line, RoundedCornerShape(11.dp))
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon("globe", 18.dp, Pal.white)
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text all width left after the icon and spacers, keeping the switch at
        // the right edge.
        Column(Modifier.weight(1f)) {
            Label("Only my countries", Type.md.copy(fontWeight = FontWeight.Bold, fontSize = 14.sp), lines = 1)
            // Each hint is held to one line, so toggling does not change the row height.
            Label(if (on) "The other countries are hidden" else "Hide the other countries",
                Type.xs.copy(color = Pal.ink2, fontSize = 11.sp), lines = 1)
        }
        Spacer(Modifier.width(8.dp))
        OnOffSwitch(on)
    }
}

/** A thin outline while the element is hovered or focused. */
private fun Modifier.pressBorder(p: Press, shape: Shape) = border(1.dp, if (p.lit) Pal.line2 else Color.Transparent, shape)

@Composable
internal fun GroupColumn(
    entries: List<GroupEntry>, selected: String, width: Dp,
    live: Boolean = false, counts: Boolean = true, flat: Boolean = false,
    first: List<String> = emptyList(), lead: (@Composable () -> Unit)? = null,
    tail: (@Composable () -> Unit)? = null,
    onPick: (id: String, pool: List<String>) -> Unit,
) {
    val (fold, loose) = remember(entries, live, first, flat) {
        // In flat mode there are no folders, and only unpinned entries are listed loosely.
        if (flat) Pair(emptyList(), entries.filter { !it.pinned }) else folders(entries, live, first)
    }
    // Keyed on live, so switching live resets which folder is open. It starts on the folder
    // holding the selected group, or the one whose "f:" item key equals the selection.
    val open = remember(live) { mutableStateOf(fold.firstOrNull { f -> f.groups.any { it.id == selected } || "f:${f.key}" == selected }?.key) }
    // This only opens a folder. A selection outside every folder leaves the current folder open.
    LaunchedEffect(selected, fold) { fold.firstOrNull { f -> f.groups.any { it.id == selected } }?.let { open.value = it.key } }
    val folder = fold.firstOrNull { it.key == open.value }
    val mainList = rememberLazyListState()
    // Jumps back to the top whenever a lead item appears, so it is in view.
    LaunchedEffect(lead != null) { if (lead != null) mainList.scrollToItem(0) }
    // A new state for each opened folder, so every folder starts scrolled to the top.
    val folderList = remember(open.value) { LazyListState() }
    // Keeps the selected group in view when a folder opens or the selection changes. Item 0 is the
    // Back row, so group idx sits at item idx + 1.
    LaunchedEffect(open.value, selected) {
        val f = fold.firstOrNull { it.key == open.value } ?: return@LaunchedEffect
        val idx = f.groups.indexOfFirst { it.id == selected }
        if (idx < 0) return@LaunchedEffect
        val first = folderList.firstVisibleItemIndex
        val des = idx + 2
        // Before the first layout no items are visible, so the count is held at 1. For example,
        // idx = 10 gives des = 12. With first = 0 and 8 visible items, 12 >= 7, so the list
        // scrolls to item 9.
        if (des < first || des >= first + folderList.layoutInfo.visibleItemsInfo.size.coerceAtLeast(1) - 1)
            folderList.scrollToItem((des - 3).coerceAtLeast(0))
    }

    Column(Modifier.width(width).fillMaxHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The first three matches are taken before sorting. The stable sort then moves the "list"
        // icon to the front and keeps the others in order.
        val quick = remember(entries) { entries.filter { it.pinned && it.icon != "movies" && it.kind.isEmpty() }.take(3).sortedBy { it.icon != "list" } }
        val fixed = remember(entries) { entries.filter { it.pinned && it.kind.isNotEmpty() } }
        Row(Modifier.fillMaxWidth().padding(bottom = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            quick.forEach { e ->
                val on = e.id == selected
                // A quick button passes only its own id as the pool and closes any open folder.
                Pressable({ onPick(e.id, listOf(e.id)); open.value = null }, Modifier.weight(1f)) { p ->
                    Column(Modifier.fillMaxWidth()
                        .background(if (on) Pal.surface else Pal.surface2, RoundedCornerShape(8.dp))
                        .border(1.dp, if (on) Pal.redSoft else Pal.line, RoundedCornerShape(8.dp)).pressFx(p).padding(2.dp, 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(e.icon, 13.dp, if (on) Pal.redSoft else Pal.ink2)
                        Spacer(Modifier.height(1.dp))
                        val (pre, _, post) = groupNameTokens(e.name)
                        BasicText(pre, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis, style = Type.xs.copy(fontSize = 8.sp, fontWeight = if (on) FontWeight.Bold else FontWeight.SemiBold, color = if (on) Pal.white else Pal.ink2))
                        if (post.isNotEmpty()) BasicText(post, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis, style = Type.xs.copy(fontSize = 8.sp, fontWeight = FontWeight.SemiBold, color = if (on) Pal.white else Pal.ink2))
                    }
                }
            }
        }
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
        if (folder == null) {
            LazyColumn(Modifier.fillMaxSize().dragScroll(mainList).padding(end = 10.dp), state = mainList) {
                if (lead != null) item { lead() }
                item { Text("List", color = Pal.ink3, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 12.dp, bottom = 8.dp, start = 9.dp)) }
                // The pool passed with a main-list selection lists folder groups first, then loose
                // entries.
                val order = (fold.flatMap { f -> f.groups.map { it.id } } + loose.map { it.id })
                // pinned entries that are neither quick buttons nor fixed ones, then the fixed ones
                (entries.filter { it.pinned && it !in quick && it !in fixed } + fixed).forEach { e ->
                    item(key = e.id) {
                        GroupRow(e, e.id == selected, count = counts) {
                            onPick(e.id, order)
                        }
                    }
                }
                fold.forEach { f ->
                    item(key = "f:${f.key}") {
                        Pressable({ open.value = f.key }, Modifier.fillMaxWidth()) { p ->
                            Row(Modifier.fillMaxWidth().pressFx(p).padding(horizontal = 9.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(tr(f.title), color = Pal.ink2, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                }
                loose.forEach { e ->
                    item(key = e.id) {
                        GroupRow(e, e.id == selected, count = counts) {
                            onPick(e.id, order)
                        }
                    }
                }
                if (tail != null) item { tail() }
            }
        } else {
            LazyColumn(Modifier.fillMaxSize().dragScroll(folderList).padding(end = 10.dp), state = folderList) {
                item {
                    Pressable({ open.value = null }, Modifier.fillMaxWidth().padding(bottom = 10.dp, top = 4.dp)) { p ->
                        Row(Modifier.fillMaxWidth().background(Pal.surface, RoundedCornerShape(7.dp)).border(1.dp, Pal.line, RoundedCornerShape(7.dp))
                            .pressFx(p).padding(horizontal = 9.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon("chevron_left", 14.dp, Pal.ink2)
                            Spacer(Modifier.width(6.dp))
                            Text("Back", color = Pal.ink2, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
                // Inside a folder, rows always get live = false, and the pool is limited to this
                // folder's groups.
                folder.groups.forEach { e -> item(key = e.id) { GroupRow(e, e.id == selected, count = counts) { onPick(e.id, folder.groups.map { it.id }) } } }
            }
        }
        // The bar follows whichever list is currently shown.
        ListBar(if (folder == null) mainList else folderList, Modifier.align(Alignment.CenterEnd)) }
    }
}

/**
 * The folders of the group column and the entries left outside them. Live lists fold by country
 * (liveFolders); other lists have no folders. Pinned entries are listed apart, so they are left out.
 */
private fun folders(entries: List<GroupEntry>, live: Boolean, first: List<String>): Pair<List<Folder>, List<GroupEntry>> {
    val loose = entries.filter { !it.pinned }
    return if (live) liveFolders(loose, first) else emptyList<Folder>() to loose
}

/** A quick button's label on two lines: its first word, the space, and the rest. */
private fun groupNameTokens(name: String): Triple<String, String, String> {
    val i = name.indexOf(' ')
    return if (i < 0) Triple(name, "", "") else Triple(name.substring(0, i), " ", name.substring(i + 1))
}

/** The lit tint of a pressable row. */
private fun Modifier.pressFx(p: Press) = background(if (p.lit) Color(0x0FFFFFFF) else Color.Transparent)
