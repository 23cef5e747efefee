package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Spacer

// This excerpt of the file holds the row-level pieces of the left-hand group list: the
// clickable header of a folder, the "All" entry that selects a whole folder, and the
// section and group items that the list places in its lazy column. The members below
// are declared in the other parts and are only used here.
//   @Composable fun GroupItem(folder: Folder, e: GroupEntry, selected: String, counts: Boolean, onSelect: (String, List<String>) -> Unit)
//   @Composable fun SectionTitle(text: String)
//   @Composable fun MarkView(m: Mark)
//   @Composable fun Row1(e: GroupEntry, on: Boolean, bold: Boolean, count: Boolean, onClick: () -> Unit)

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
    Row1(entry, selected == id, true, counts) { onSelect(id, folder.groups.map { it.id }) }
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
