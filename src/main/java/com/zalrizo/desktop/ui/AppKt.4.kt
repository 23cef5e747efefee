package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val NoticeAmber = Color(0xFFFFB547)

@Composable
private fun noticePromptBody(text: String, onOk: () -> Unit) {
    Box(
        Modifier.fillMaxSize().background(Color(0xD907090F)),
        contentAlignment = Alignment.Center
    ) {
        // Modifier order matters: background and border are drawn at the full 640dp width, and the
        // padding that follows insets the content inside that frame.
        Column(
            Modifier.width(640.dp)
                .background(Pal.surface, RoundedCornerShape(Dim.radiusLg))
                .border(1.dp, Pal.line2, RoundedCornerShape(Dim.radiusLg))
                .padding(34.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon("mega", 22.dp, NoticeAmber)
                Spacer(Modifier.width(10.dp))
                Label("MESSAGE FROM ZALRIZO", Type.xs.copy(color = NoticeAmber, fontWeight = FontWeight.ExtraBold))
            }
            Spacer(Modifier.height(14.dp))
            // Messages longer than eight lines are cut off.
            Label(text, Type.xl.copy(fontSize = 24.sp), maxLines = 8)
            Spacer(Modifier.height(22.dp))
            Pill("OK", solid = true, onClick = onOk)
        }
    }
}
