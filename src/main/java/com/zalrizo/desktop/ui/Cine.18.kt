package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem

// This file shows part of the Cine screen's top-level file. The other parts hold its other
// members. This part holds the entry drawn for each item of the top-10 row. The members it uses are:
//
// fun CjCard(session: Session, item: BItem, series: Boolean, f: Dp, badge: Badge?, progress: Float, onClick: (() -> Unit)?)
// fun CjTop10Row(session: Session, title: String, items: List<BItem>, series: Boolean)

// One entry of the top-10 row: the outlined rank number behind a 280dp card.
@Composable
private fun CjTop10Item(session: Session, series: Boolean, i: Int, item: BItem) {
    // 392dp wide: the 280dp card sits at the end, leaving a 112dp strip at the start where the
    // rank numeral shows.
    Box(Modifier.width(280.dp + 112.dp).height(158.dp)) {
        // Drawn first so the card paints over it. i is zero-based, so item 0 shows "1". The 30dp
        // downward offset lets the 178sp outlined glyph hang below the 158dp box.
        Text(
            (i + 1).toString(),
            Modifier.align(Alignment.BottomStart).offset((-4).dp, 30.dp),
            style = TextStyle(
                color = Color(0xFF6E7894),
                fontSize = 178.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = Jakarta,
                letterSpacing = (-14).sp,
                drawStyle = Stroke(width = 5f)
            )
        )
        Box(Modifier.align(Alignment.BottomEnd)) {
            // Keep 280.dp equal to the card width added above.
            CjCard(session, item, series, 280.dp)
        }
    }
}
