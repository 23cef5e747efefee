package com.zalrizo.desktop.ui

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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun GroupColumn(
    entries: List<GroupEntry>, selected: String, width: Dp,
    live: Boolean = false, counts: Boolean = true, flat: Boolean = false,
    first: List<String> = emptyList(), lead: (@Composable () -> Unit)? = null,
    tail: (@Composable () -> Unit)? = null,
    onSelect: (id: String, pool: List<String>) -> Unit,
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
                Pressable({ onSelect(e.id, listOf(e.id)); open.value = null }, Modifier.weight(1f)) { p ->
                    Column(Modifier.fillMaxWidth()
                        .background(if (on) Notclyn.card else Notclyn.card2, RoundedCornerShape(8.dp))
                        .border(1.dp, if (on) Notclyn.accentB else Notclyn.line, RoundedCornerShape(8.dp)).pressFx(p).padding(2.dp, 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(e.icon, null, tint = if (on) Notclyn.accentB else Notclyn.ink2, modifier = Modifier.size(13.dp))
                        Spacer(Modifier.height(1.dp))
                        val (pre, _, post) = groupNameTokens(e.label)
                        BasicText(pre, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis, style = t(8f, if (on) FontWeight.Bold else FontWeight.SemiBold, if (on) Notclyn.ink else Notclyn.ink2))
                        if (post.isNotEmpty()) BasicText(post, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis, style = t(8f, FontWeight.SemiBold, if (on) Notclyn.ink else Notclyn.ink2))
                    }
                }
            }
        }
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
        if (folder == null) {
            LazyColumn(Modifier.fillMaxSize().dragScroll(mainList).padding(end = 10.dp), state = mainList) {
                if (lead != null) item { lead() }
                item { Text("List", color = Notclyn.ink3, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 12.dp, bottom = 8.dp, start = 9.dp)) }
                // The pool passed with a main-list selection lists folder groups first, then loose
                // entries.
                val order = (fold.flatMap { f -> f.groups.map { it.id } } + loose.map { it.id })
                // pinned entries that are neither quick buttons nor fixed ones, then the fixed ones
                (entries.filter { it.pinned && it !in quick && it !in fixed } + fixed).forEach { e ->
                    item(key = e.id) {
                        GroupRowV(e, e.name, e.id == selected, counts, live, !flat, Notclyn.line, Notclyn.line.copy(alpha = 0.22f), Notclyn.accentA, Notclyn.card2) {
                            onSelect(e.id, order)
                        }
                    }
                }
                fold.forEach { f ->
                    item(key = "f:${f.key}") {
                        Pressable({ open.value = f.key }, Modifier.fillMaxWidth()) { p ->
                            Row(Modifier.fillMaxWidth().pressFx(p).padding(horizontal = 9.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(f.key, color = Notclyn.ink2, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                }
                loose.forEach { e ->
                    item(key = e.id) {
                        GroupRowV(e, e.name, e.id == selected, counts, live, !flat, Notclyn.line, Notclyn.line.copy(alpha = 0.22f), Notclyn.accentA, Notclyn.card2) {
                            onSelect(e.id, order)
                        }
                    }
                }
                if (tail != null) item { tail() }
            }
        } else {
            LazyColumn(Modifier.fillMaxSize().dragScroll(folderList).padding(end = 10.dp), state = folderList) {
                item {
                    Pressable({ open.value = null }, Modifier.fillMaxWidth().padding(bottom = 10.dp, top = 4.dp)) { p ->
                        Row(Modifier.fillMaxWidth().background(Notclyn.card, RoundedCornerShape(7.dp)).border(1.dp, Notclyn.line, RoundedCornerShape(7.dp))
                            .pressFx(p).padding(horizontal = 9.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Rounded.ChevronLeft, null, tint = Notclyn.ink2, modifier = Modifier.size(14.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Back", color = Notclyn.ink2, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
                // Inside a folder, rows always get live = false, and the pool is limited to this
                // folder's groups.
                folder.groups.forEach { e -> item(key = e.id) { GroupRowV(e, e.name, e.id == selected, counts, false, false, Notclyn.line, Notclyn.line.copy(alpha = 0.22f), Notclyn.accentA, Notclyn.card2) { onSelect(e.id, folder.groups.map { it.id }) } } }
            }
        }
        // The bar follows whichever list is currently shown.
        ListBar(if (folder == null) mainList else folderList, Modifier.align(Alignment.CenterEnd)) }
    }
}
