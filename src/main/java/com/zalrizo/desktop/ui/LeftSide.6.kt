package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Language tag -> English display name for regional folders.
private val LANG_NAMES = mapOf(
    "chi" to "Chinese", "zho" to "Chinese", "ita" to "Italy", "spa" to "Spain", "por" to "Portugal",
    "port" to "Portugal", "esp" to "Spain", "en" to "English", "pt" to "Portugal",
    "kor" to "Korea", "arb" to "Arabic", "ara" to "Arabic", "eng" to "English",
    "fra" to "France", "fre" to "France", "deu" to "Germany", "ger" to "Germany",
    "jpn" to "Japan", "rus" to "Russia", "tur" to "Turkey", "pol" to "Poland",
    "nld" to "Netherlands", "dut" to "Netherlands", "swe" to "Sweden", "nor" to "Norway",
)

// Group row; entries of "s:" folders get the language name appended.
@Composable
private fun GroupItem(folder: Folder, e: GroupEntry, selected: String, counts: Boolean, onSelect: (String, List<String>) -> Unit) {
    // Folders keyed "c:" show the entry as-is, skipping the tag split and the language suffix.
    if (folder.key.startsWith("c:")) { Row1(e, e.id == selected, count = counts, onClick = { onSelect(e.id, emptyList()) }); return }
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
    Row1(disp, e.id == selected, count = counts, onClick = { onSelect(e.id, emptyList()) })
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
