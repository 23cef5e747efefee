package com.zalrizo.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Marker for a mark: its flag, else its kind icon, else a code badge, else a colored dot.
@Composable private fun MarkView(m: Mark) {
  // The first non-empty field wins, so a flag hides any icon or code set on the same mark. The
  // flag must name an SVG under flags/ in the resources. Each branch keeps the marker about 28–30
  // by 21–22 dp, so rows line up whichever one is drawn.
  if (m.flag.isNotEmpty()) Image(painterResource("flags/" + m.flag + ".svg"), contentDescription = null, modifier = Modifier.size(28.dp, 21.dp).clip(RoundedCornerShape(4.dp)), contentScale = ContentScale.Crop)
  else if (m.icon.isNotEmpty()) KindIcon(m.icon, 28.dp, 22.dp)
  else if (m.code.isNotEmpty()) Box(Modifier.size(30.dp, 22.dp).clip(RoundedCornerShape(6.dp)).background(Color(0x1FFFFFFF)), contentAlignment = Alignment.Center) { Label(m.code, Type.xs.copy(color = Pal.ink2, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)) }
  else Box(Modifier.size(22.dp, 21.dp), contentAlignment = Alignment.Center) { Box(Modifier.size(12.dp).clip(CircleShape).background(m.dot)) }
}
