package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.BrowseData

/** True when at least 80% of the title's letters lie below U+0250 (the Latin blocks). */
fun isLatin(b: BItem): Boolean {
    val letters = b.title.count { it.isLetter() }
    // A title with no letters (only digits or symbols) counts as non-Latin; without this check 0
    // >= 0 would return true.
    if (letters == 0) return false
    val latin = b.title.count { it.isLetter() && it.code < 0x250 }
    // For example, 10 letters need at least 8 below U+0250.
    return latin >= letters * 0.8
}

/** 0..1 watched fraction, or -1 when the title has no recorded progress. */
fun progressOf(session: Session, it: BItem, series: Boolean): Float {
    // Series match the first progress entry by show id; movies look up the key "m" plus the id.
    val p = if (series) session.progress.firstOrNull { pr -> pr.showId == it.id } else session.progressOf("m${it.id}")
    // A zero or negative duration counts as no progress, which also avoids dividing by zero.
    return if (p == null || p.dur <= 0) -1f else p.pos.toFloat() / p.dur
}

@Composable
private fun FilterBar(
    session: Session,
    d: BrowseData,
    b: BrowseBuilt?,
    f: Filters,
    series: Boolean,
    pinName: String,
    onChange: (Filters) -> Unit,
    onRandom: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Cj.pad, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Pressable(onRandom) { Text(randomLabel(), style = body) }
        CategoryPicker(session, d, b, f, series, pinName, onChange)
        val years = b?.years.orEmpty()
        if (years.isNotEmpty()) {
            // Year 0 means no year filter, which is why f.year > 0 marks the filter as set.
            val opts = listOf<Pair<Int, String>>(0 to tr("Any year")) + years.map { it to it.toString() }
            Choice(
                text = if (f.year > 0) f.year.toString() else tr("Year"),
                set = f.year > 0,
                options = opts,
                chosen = f.year,
                f = 110.dp,
            ) { onChange(f.copy(year = it)) }
        }
        Choice(
            text = tr(f.sort.label),
            set = f.sort != Sort.Newest,
            options = Sort.entries.map { it to tr(it.label) },
            chosen = f.sort,
            f = 150.dp,
        ) { onChange(f.copy(sort = it)) }
        // Clear shows only when some filter differs from the defaults, and never on the "*pin"
        // category.
        if (f != Filters() && f.cat != "*pin") {
            Pressable({ onChange(Filters()) }) { Text(clearLabel(), style = body) }
        }
    }
}
