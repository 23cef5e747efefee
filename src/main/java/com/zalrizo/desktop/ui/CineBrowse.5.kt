package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BrowseData
import com.zalrizo.desktop.data.isAdult

/** Category quick-pick as a dropdown menu; the pinned entry, when there is one, comes first. */
@Composable
private fun CategoryPicker(
    session: Session,
    d: BrowseData,
    b: BrowseBuilt?,
    f: Filters,
    series: Boolean,
    pinName: String?,
    onChange: (Filters) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    var q by remember { mutableStateOf("") }
    // Rebuilt only when d, b or pinName change.
    val options = remember(d, b, pinName) {
        buildList {
            if (pinName != null) add("*pin" to pinName)
            add("" to tr(if (series) "All series" else "All films"))
            add("*mine" to tr("My List"))
            add("*resume" to tr("Continue watching"))
            if (d.adultOffered) add("*adult" to tr("For adults"))
            b?.providers?.forEach { add(it.key to it.name) }
            // Adult groups never appear individually; they are reached only through the "*adult"
            // entry, which is offered only when d.adultOffered is set.
            d.groups.filter { !isAdult(it.name) }.forEach { add(it.id to niceGroup(it.name)) }
        }
    }
    // The "" key is the "All" entry, so it falls back to "Category" like an unmatched cat does,
    // and the pill is shown active only for a real choice.
    val label = options.firstOrNull { it.first == f.cat }?.second?.takeIf { f.cat != "" } ?: tr("Category")
    Box {
        // Opening clears q so an earlier filter cannot hide entries.
        CjDropPill(label, f.cat != "", 160.dp, open = open, onClick = {
            open = true; q = ""
        })
        EscCloses(open) { open = false }

        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false; MainFocus.restore() },
            modifier = Modifier.background(Cj.menu).width(300.dp).heightIn(max = 460.dp),
        ) {
            // With 8 or fewer entries no filter box is shown, and q stays blank.
            if (options.size > 8) {            // a filter box for long lists
                Box(Modifier.padding(start = 10.dp, end = 10.dp, bottom = 6.dp)) {
                    PlainTextField(q, { q = it }, tr("Filter categories…"),
                        width = 270.dp, onSubmit = { open = false; MainFocus.restore() })
                }
            }
            // Matches the display name, not the key, case-insensitively.
            options.filter { (_, name) -> q.isBlank() || name.contains(q, ignoreCase = true) }.forEach { (cat, name) ->
                val sel = f.cat == cat
                // Choosing a category also clears pick.
                DropdownMenuItem(onClick = { open = false; MainFocus.restore(); onChange(f.copy(cat = cat, pick = "")) }) {
                    Text((if (sel) "✓ " else "   ") + name, color = if (sel) Cj.cyan else MaterialTheme.colors.onSurface)
                }
            }
        }
    }
}
