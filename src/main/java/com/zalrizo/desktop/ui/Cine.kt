package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Border that is drawn only when [show] is true. */
fun Modifier.ring(show: Boolean, width: Dp, color: Color, shape: Shape) =
    if (show) this.border(width, color, shape) else this

/** Play button. */
@Composable
fun CjPlay(text: String, height: Dp = 52.dp, onClick: () -> Unit) =
    Pressable(onClick = onClick) { cjPlayContent(height, text, it) }

/** Split play button: a play target and an info target separated by a thin divider.
 *  The wrapper's background and border live here. */
@Composable
fun CjSplit(mine: Boolean, onMine: () -> Unit, onInfo: () -> Unit) =
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .height(52.dp)
            .background(Color(0xFF1D1D21), RoundedCornerShape(50))
            .border(1.dp, Cj.Line, RoundedCornerShape(50)),
    ) {
        // Each target is its own Pressable, so a click runs only that target's handler. The pill
        // background and border come from the Row, so neither target draws its own.
        Pressable(onClick = onMine) { cjSplitContent(mine, it) }
        // Divider is 1 dp wide and 24 dp tall, so it stops short of the 52 dp row;
        // CenterVertically leaves 14 dp above and below it. 0x40FFFFFF is white at alpha 0x40,
        // about 25% opacity.
        Box(Modifier.width(1.dp).height(24.dp).background(Color(0x40FFFFFF)))
        Pressable(onClick = onInfo) { cjSplitInfoContent(it) }
    }

/** Circular icon button. */
@Composable
fun CjCircle(icon: String, size: Dp = 46.dp, active: Boolean = false, onClick: () -> Unit) =
    Pressable(onClick = onClick) { cjCircleContent(size, active, icon, it) }

/** Dropdown trigger pill. */
@Composable
fun CjDropPill(
    text: String,
    set: Boolean = false,
    minWidth: Dp = 0.dp,
    icon: String? = null,
    open: Boolean = false,
    onClick: () -> Unit,
) =
    Pressable(onClick = onClick) { cjDropPillContent(minWidth, open, set, icon, text, it) }

/** "View all" link button. */
@Composable
fun CjViewAll(onClick: () -> Unit) =
    Pressable(onClick = onClick) { cjViewAllContent(it) }
