package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Row content of one option in the category picker's dropdown: its label, and a check mark on the selected category. */
@Composable
private fun RowScope.CategoryPickerItem(name: String, id: String, f: Filters) {
    // Weight 1f lets the label fill the row's spare width, pushing the check mark to the right
    // edge.
    Label(
        name,
        Type.md.copy(color = if (id == f.cat) Color.White else Cj.T70, fontWeight = FontWeight.SemiBold),
        Modifier.weight(1f),
    )
    // Same match as the white label color, so both mark only the selected category.
    if (id == f.cat) Icon("check", 16.dp)
}
