package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BrowseData
import com.zalrizo.desktop.data.normForSearch

/**
 * Only the sort changes; every other filter is kept.
 */
private fun sortChanged(onChange: (Filters) -> Unit, f: Filters, it: Sort) { onChange(f.copy(sort = it)) }

@Composable
private fun <T> ColumnScope.choiceMenuContent(
    options: List<Pair<T, String>>, onPick: (T) -> Unit, open: MutableState<Boolean>, chosen: T,
) {
    options.forEach { (v, label) ->
        DropdownMenuItem(onClick = { open.value = false; onPick(v) }) {
            Label(label, Type.md.copy(color = if (v == chosen) Color.White else Cj.t70, fontWeight = FontWeight.SemiBold), Modifier.weight(1f))
            if (v == chosen) Icon("check", 16.dp)
        }
    }
}

/** The category picker's menu content: the search field + the filtered category list. */
@Composable
private fun ColumnScope.categoryPickerMenu(
    options: List<Pair<String, String>>, q: MutableState<String>, d: BrowseData,
    session: Session, onChange: (Filters) -> Unit, f: Filters, open: MutableState<Boolean>,
) {
    // Search field above the category list.
    Box(Modifier.padding(horizontal = 10.dp, vertical = 6.dp), contentAlignment = Alignment.TopStart) {
        SearchBox(q.value, "Find a category", onChange = { q.value = it })
    }
    val n = normForSearch(q.value)
    // An empty query keeps every option; otherwise the query and each name are both normalized
    // before the substring test.
    val filtered = options.filter { n.isEmpty() || normForSearch(it.second).contains(n) }
    // Only the first 300 matches are listed, so the query has to narrow the rest. Picking the
    // adult category while it is hidden first goes through the session's adult prompt, and that
    // path starts from a fresh filter without the current sort.
    filtered.take(300).forEach { (id, name) ->
        DropdownMenuItem(onClick = {
            open.value = false
            if (id == "*adult" && !d.adultShown) session.askAdult { onChange(Filters("*adult")) }
            else onChange(Filters(id, sort = f.sort))
        }) { categoryPickerItem(name, id, f) }
    }
}
