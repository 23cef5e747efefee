/*
 * Draws two small private badges, a red "TOP 10" square and an amber outlined "4K" tag, both set
 * in the Type.hero font family; neither holds state or needs any call order.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Top-10 stamp — a small red rounded square with "TOP" above a heavy "10", centred. */
@Composable
private fun TopBadge() {
    Column(
        Modifier.size(34.dp, 34.dp).clip(RoundedCornerShape(6.dp)).background(Pal.red),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("TOP", style = TextStyle(color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Black, fontFamily = Type.hero.fontFamily, letterSpacing = 0.5.sp))
        // A line height equal to the 15.sp font size keeps the two text lines within the fixed
        // 34.dp square.
        Text("10", style = TextStyle(color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Black, fontFamily = Type.hero.fontFamily, lineHeight = 15.sp))
    }
}

@Composable
private fun UhdBadge() {
    // Border comes before padding, so the amber outline surrounds the padded text and the badge
    // sizes to its content.
    Box(Modifier.border(2.dp, Pal.amber, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp)) {
        Text("4K", style = TextStyle(color = Pal.amber, fontSize = 15.sp, fontWeight = FontWeight.Black, fontFamily = Type.hero.fontFamily))
    }
}
