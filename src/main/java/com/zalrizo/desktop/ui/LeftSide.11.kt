package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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

@Composable
private fun SideItem(
    t: Tab,
    icon: String,
    on: Boolean,
    onClick: () -> Unit
) {
    Press(onClick) { p ->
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
